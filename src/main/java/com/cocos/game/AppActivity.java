/*
 * Launch Activity: on create it hands itself to SdkDispatcher, and on destroy it has
 * DirichletAdMgr release its ad resources before the Activity's own teardown runs.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

import com.cocos.game.ad.DirichletAdMgr;

/**
 * 启动 Activity：把自身交给 SdkDispatcher，销毁时释放广告资源。
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkDispatcher.getInstance().init(this);
    }

    @Override
    protected void onDestroy() {
        DirichletAdMgr.getInstance().onActivityDestroy();
        super.onDestroy();
    }
}
