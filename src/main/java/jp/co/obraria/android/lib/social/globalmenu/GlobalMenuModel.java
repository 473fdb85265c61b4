/*
 * Mutable holder for one menu button's settings, with a getter and setter per field and no other
 * logic; ints that are never set read 0 and strings read null.
 */
package jp.co.obraria.android.lib.social.globalmenu;

import jp.co.obraria.android.lib.social.Consts;

/**
 * One global menu button: which button it is, its view and image, and the link it opens.
 */
public class GlobalMenuModel {
    private Consts.GLOBALMENU_NUMBER mManagementId;
    private int mResourceId;
    private int mImageId;
    private String mGlobalMenuLink;
    private String mGlobalMenuLinkLabel;
    /**
     * Starts true, so a model whose setter is never called has sound mode on.
     */
    private boolean mPlaySoundMode = true;

    public Consts.GLOBALMENU_NUMBER getManagementId() {
        return mManagementId;
    }

    public void setManagementId(Consts.GLOBALMENU_NUMBER managementId) {
        mManagementId = managementId;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public void setResourceId(int resourceId) {
        mResourceId = resourceId;
    }

    public int getImageId() {
        return mImageId;
    }

    public void setImageId(int imageId) {
        mImageId = imageId;
    }

    public String getGlobalMenuLink() {
        return mGlobalMenuLink;
    }

    public void setGlobalMenuLink(String globalMenuLink) {
        mGlobalMenuLink = globalMenuLink;
    }

    public String getGlobalMenuLinkLabel() {
        return mGlobalMenuLinkLabel;
    }

    public void setGlobalMenuLinkLabel(String globalMenuLinkLabel) {
        mGlobalMenuLinkLabel = globalMenuLinkLabel;
    }

    public boolean getPlaySoundMode() {
        return mPlaySoundMode;
    }

    public void setPlaySoundMode(boolean playSoundMode) {
        mPlaySoundMode = playSoundMode;
    }
}
