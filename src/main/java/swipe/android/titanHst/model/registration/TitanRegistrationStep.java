/*
 * Defines the five-step sign-up wizard, ordered SETUP_ACCOUNT, NAME, PASSWORD, PHONE_NUMBER,
 * VERIFY_PHONE. Each step knows its zero-based position, its neighbours and the Android string
 * resource ids for its title and description. Callers start at firstStep, then move with nextStep
 * and previousStep until they get null at either end.
 */
package swipe.android.titanHst.model.registration;

import swipe.android.titanHst.R;

public enum TitanRegistrationStep {
    SETUP_ACCOUNT,
    NAME,
    PASSWORD,
    PHONE_NUMBER,
    VERIFY_PHONE;

    public static TitanRegistrationStep firstStep()
    {
        return SETUP_ACCOUNT;
    }

    public static TitanRegistrationStep lastStep()
    {
        return VERIFY_PHONE;
    }

    /**
     * Positions run 0 to 4 in declaration order. SETUP_ACCOUNT reaches the default and gives 0, so
     * position + 1 over 5 can drive a progress display, for example PASSWORD gives 2, which is
     * step 3 of 5.
     */
    public int stepNumber()
    {
        switch (this)
        {
            case NAME:
                return 1;
            case PASSWORD:
                return 2;
            case PHONE_NUMBER:
                return 3;
            case VERIFY_PHONE:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * VERIFY_PHONE is the only step that falls to the default, so null here means the wizard is
     * finished.
     */
    public TitanRegistrationStep nextStep()
    {
        switch (this)
        {
            case SETUP_ACCOUNT:
                return NAME;
            case NAME:
                return PASSWORD;
            case PASSWORD:
                return PHONE_NUMBER;
            case PHONE_NUMBER:
                return VERIFY_PHONE;
            default:
                return null;
        }
    }

    /**
     * SETUP_ACCOUNT gives null, which marks the start of the wizard. Each other step returns the
     * step just before it in the same order that nextStep walks.
     */
    public TitanRegistrationStep previousStep()
    {
        switch (this)
        {
            case NAME:
                return SETUP_ACCOUNT;
            case PASSWORD:
                return NAME;
            case PHONE_NUMBER:
                return PASSWORD;
            case VERIFY_PHONE:
                return PHONE_NUMBER;
            default:
                return null;
        }
    }

    public int titleId()
    {
        switch (this)
        {
            case SETUP_ACCOUNT:
                return R.string.setup_your_account;
            case NAME:
                return R.string.name;
            case PASSWORD:
                return R.string.password;
            case PHONE_NUMBER:
                return R.string.phone_number;
            case VERIFY_PHONE:
                return R.string.verify_phone_number;
            default:
                return R.string.default_title;
        }
    }

    /**
     * Each of the five steps has its own case. VERIFY_PHONE returns only the first part of the
     * verification message.
     */
    public int descriptionId()
    {
        switch (this)
        {
            case SETUP_ACCOUNT:
                return R.string.setup_account_description;
            case NAME:
                return R.string.names_description;
            case PASSWORD:
                return R.string.password_description;
            case PHONE_NUMBER:
                return R.string.phone_description;
            case VERIFY_PHONE:
                return R.string.phone_verification_message_part1;
            default:
                return R.string.site_code_description;
        }
    }
}
