// Stand-in for com.umeng.socialize.bean.SHARE_MEDIA (Umeng share): the share and sign-in platforms.
package com.umeng.socialize.bean;

/**
 * Only four of Umeng's many platforms.
 */
public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, SINA
}
