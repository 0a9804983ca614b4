/*
 * Lifecycle of an ad renderer: load, then getView and start to show, then pause, resume, dismiss
 * and destroy.
 */
package com.valvonex.sdk.ad;

import android.view.View;

/**
 * Renders one ad's content and reports through its AdRendererListener.
 */
public interface AdRenderer {
    void load();

    View getView();

    void start();

    void pause();

    void resume();

    void dismiss();

    void destroyRenderer();

    void destroyAd();
}
