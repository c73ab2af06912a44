/*
 * Contract for a share platform: setters for handler, activity and Share, then the authorize,
 * share, reshare and prepare steps.
 */
package com.priletra.libs.share;

import android.app.Activity;
import android.os.Handler;

/**
 * @Description：分享接口类
 * 
 * @Class：IShare
 * 
 */

public interface IShare {

    public void setHandler(Handler handler);

    public void setContext(Activity context);

    public void setShare(Share share);

    public boolean authorize();

    public void share();

    public void reshare();

    public void prepare();
}
