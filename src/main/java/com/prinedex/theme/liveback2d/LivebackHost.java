/*
 * RedrawScheduler calls updateState, drawFrame and advanceFrame on each tick or refresh, in that
 * order, and uses getContext when it is created.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;

/**
 * Liveback의 명세를 정의한 인터페이스이다.
 * 
 */
public interface LivebackHost {
    public Context getContext();

    public void updateState();

    public void advanceFrame();

    public void drawFrame();

    public void release();

}
