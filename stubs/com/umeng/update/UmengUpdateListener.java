// Stand-in for the Umeng update SDK (com.umeng.update): receives the result of
// UmengUpdateAgent.update() on the main thread.
package com.umeng.update;

public interface UmengUpdateListener {
    /**
     * status: 0 a newer version exists (info is set), 1 no newer version, 2 no usable network,
     * 3 the update server could not be reached. info is null unless status is 0.
     */
    void onUpdateReturned(int status, UpdateResponse info);
}
