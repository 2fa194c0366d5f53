/*
 * Wraps the list of per-item results that compressImg fills and the picker callback passes on.
 */
package org.obvoza.utils.pictureselector;

import java.util.ArrayList;

public class PictureSelectorModel {
    public ArrayList<PictureSelectorFileData> SelectorList = new ArrayList<>();
}
