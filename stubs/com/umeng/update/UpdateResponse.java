// Stand-in for the Umeng update SDK (com.umeng.update): the newer version named by the update
// server, as read by UmengUpdateAgent.
package com.umeng.update;

public class UpdateResponse {
    public int versionCode;
    public String versionName;
    public String notes;
}
