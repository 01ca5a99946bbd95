/*
 * Defines a two-step wizard for finishing a registration: COMPLETE_ACCOUNT, then PASSWORD. Each
 * step gives its zero-based position, its neighbours and the Android string resource ids for its
 * title and description. Callers walk the wizard with nextStep and previousStep until they get
 * null.
 */
package swipe.android.titanHst.model.registration;

import swipe.android.titanHst.R;

public enum TitanCompleteRegistrationStep {
    COMPLETE_ACCOUNT,
    PASSWORD;

    public static TitanCompleteRegistrationStep firstStep()
    {
        return COMPLETE_ACCOUNT;
    }

    public static TitanCompleteRegistrationStep lastStep()
    {
        return PASSWORD;
    }

    public int stepNumber()
    {
        // The index is zero-based. COMPLETE_ACCOUNT falls to the default and gives 0, and PASSWORD
        // gives 1.
        switch (this)
        {

            case PASSWORD:
                return 1;

            default:
                return 0;
        }
    }

    /**
     * PASSWORD has no successor and gets null, so callers must check for null before they advance.
     */
    public TitanCompleteRegistrationStep nextStep()
    {
        switch (this)
        {

            case COMPLETE_ACCOUNT:
                return PASSWORD;


            default:
                return null;
        }
    }

    public TitanCompleteRegistrationStep previousStep()
    {
        switch (this)
        {
            case PASSWORD:
                return COMPLETE_ACCOUNT;

            default:
                return null;
        }
    }

    public int titleId()
    {
        switch (this)
        {
            case COMPLETE_ACCOUNT:
                return R.string.welcome_to_titanhst;
            case PASSWORD:
                return R.string.password;
            default:
                return R.string.default_title;
        }
    }

    public int descriptionId()
    {
        // COMPLETE_ACCOUNT takes the default branch here.
        switch (this)
        {
            case PASSWORD:
                return R.string.password_description;
            default:
                return R.string.to_finish_registering;
        }
    }
}
