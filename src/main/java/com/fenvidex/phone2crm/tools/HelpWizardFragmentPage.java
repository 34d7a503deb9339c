/*
 * Holds, unchanged after construction, the image resource id, the texts and the skip-label
 * settings that one help wizard page shows.
 */
package com.fenvidex.phone2crm.tools;

/**
 * One page of the help wizard: picture, title, text and the skip label with its visibility
 * (a View visibility constant).
 */
public class HelpWizardFragmentPage {
    private final int image;
    private final String title;
    private final String desc;
    private final String skipWizard;
    private final int visibleSkip;

    public HelpWizardFragmentPage(int image, String title, String desc, String skipWizard, int visibleSkip) {
        this.image = image;
        this.title = title;
        this.desc = desc;
        this.skipWizard = skipWizard;
        this.visibleSkip = visibleSkip;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getSkipWizard() {
        return skipWizard;
    }

    /**
     * Despite the is-prefix, this returns the int passed in as visibleSkip, not a boolean.
     */
    public int isVisibleSkip() {
        return visibleSkip;
    }
}
