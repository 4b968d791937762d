// Stand-in for the Umeng feedback SDK (com.umeng.fb): how new replies would be announced. There
// is no reply server, so the value is accepted and ignored.
package com.umeng.fb;

public enum NotificationType {
    NotificationBar
}
