/*
 * Receives the processed picks, or notice that the picker closed without a choice.
 */
package org.obvoza.utils.pictureselector;

import java.util.ArrayList;

public interface PictureSelectorCallBack {
    void onResult(ArrayList<PictureSelectorFileData> pictureList);
    void onCancel();
}
