/*
 * Base mediator for screens that ties a mediator to its Activity and records navigation entries in
 * the shared v_ViewManager instance. registerView stores the component and, when it is an
 * Activity, makes it the current one and maps it to the mediator name. OpenView, BackView and
 * OpenSubView rebuild the incoming m_ViewData with the current view name and Activity and add it
 * to the view list or the sub-view list. CloseSubView passes its data on for removal. InitView,
 * CreateView and CloseView only return true, and every method here returns true whatever happens.
 */
package com.obvoza.zen.ui.view;

import android.app.Activity;
import android.util.Log;

import com.obvoza.zen.ui.model.m_ViewManager;

import org.puremvc.java.patterns.mediator.Mediator;

public class BaseView extends Mediator {
    /**
     * The name becomes mediatorName, which registerView later uses as the key when it records the
     * Activity in the view manager.
     */
    public BaseView(String name, Object component) {
        super(name, component);
    }

    //注册View对象
    public boolean registerView(Object component){
        if (component != null) {
            // The inherited viewComponent is replaced before the Activity cast, so it holds the
            // new object even when the cast below fails.
            viewComponent = component;
            if(this.viewComponent != null) {
                try {
                    // A component that is not an Activity throws ClassCastException here; the
                    // catch only logs it, and the manager is left unchanged.
                    Activity activity = (Activity) this.viewComponent;
                    if(activity != null && mediatorName != null) {
                        // The Activity first becomes the manager's current one, then it is
                        // recorded under this mediator's name.
                        v_ViewManager.sharedInstance.SetCurrentActivity(activity);
                        v_ViewManager.sharedInstance.UpdateViewActivity(mediatorName, activity);
                    }
                }
                catch (Exception e){
                    Log.d("xxx", e.toString());
                }
            }
        }
        return true;
    }

    //view初始化
    public boolean InitView(Object data){
        return true;
    }

    //创建view
    public boolean CreateView(Object data){
        return true;
    }

    //打开view
    public boolean OpenView(Object data, String currentViewName, Activity currentActivity){
        // Nothing is added when data is null or the name is empty; otherwise data must be an
        // m_ViewData, or the cast throws ClassCastException.
        if(data != null && !currentViewName.isEmpty()){
            m_ViewManager.m_ViewData viewData = (m_ViewManager.m_ViewData) data;
            // The entry is rebuilt with an empty first argument and this view's name, and it keeps
            // only the incoming animation and payload.
            m_ViewManager.m_ViewData newViewData  = new m_ViewManager.m_ViewData("", currentViewName, viewData.getAnimation(), viewData.getData());
            newViewData.setActivity(currentActivity);
            v_ViewManager.sharedInstance.AddViewList(newViewData);
        }
        return true;
    }

    //返回view
    public boolean BackView(Object data, String currentViewName, Activity currentActivity){
        if(data != null && !currentViewName.isEmpty()){
            m_ViewManager.m_ViewData viewData = (m_ViewManager.m_ViewData) data;
            m_ViewManager.m_ViewData newViewData  = new m_ViewManager.m_ViewData("", currentViewName, viewData.getAnimation(), viewData.getData());
            // Unlike OpenView, a back request whose payload is null adds nothing to the view list.
            if(newViewData.getData() != null) {
                newViewData.setActivity(currentActivity);
                v_ViewManager.sharedInstance.AddViewList(newViewData);
            }
        }
        return true;
    }

    public boolean CloseView(Object data, String viewName){
        return true;
    }

    //开启SubView
    public boolean OpenSubView(Object data, String currentViewName, Activity currentActivity){
        if(data != null && !currentViewName.isEmpty()){
            m_ViewManager.m_ViewData viewData = (m_ViewManager.m_ViewData) data;
            m_ViewManager.m_ViewData newViewData  = new m_ViewManager.m_ViewData("", currentViewName, viewData.getAnimation(), viewData.getData());
            newViewData.setActivity(currentActivity);
            // Sub-view entries go to a separate list from the one OpenView and BackView add to.
            v_ViewManager.sharedInstance.AddSubViewList(newViewData);
        }
        return true;
    }

    //关闭SubView
    public boolean CloseSubView(Object data, String viewName){
        if(data != null && !viewName.isEmpty()) {
            m_ViewManager.m_ViewData viewData = (m_ViewManager.m_ViewData) data;
            // The received data object itself is passed for removal, not a rebuilt copy.
            v_ViewManager.sharedInstance.RemoveSubView(viewData);
        }
        return true;
    }
}
