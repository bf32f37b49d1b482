package com.prinedex.theme.liveback2d;

/**
 * RedrawScheduler에 등록되는 카운터 항목 클래스로 
 * increment(), decrement()  함수를 통해 count 값을 조작하고  
 * RedrawScheduler의 스케줄 작업을 반복적으로 관리할 수 있도록 돕는다.
 * 
 */
public final class ActiveCounter {
    /**
     * May go below zero, since decrement does not check for it.
     */
    int count; // 참조 카운트
    RedrawScheduler owner; // 카운터 관리자

    public ActiveCounter() {
        count = 0;
        owner = null;
    }

    public final void increment() {
        // The value before the change is passed so the owner can replace it with the new count in
        // its total.
        int old = count++;

        if (null != owner) {
            owner.updateCount(this, old);
        }
    }

    public final void decrement() {
        // The same as increment, so a counter that was never incremented reaches -1.
        int old = count--;

        if (null != owner) {
            owner.updateCount(this, old);
        }
    }

    private void refreshOwner() {
        if (null != owner) {
            owner.refresh();
        }
    }
}
