package com.quaratra.griffin;

/**
 * Declares no members and no supertype, so it is not an Android Activity.
 */
public class TrialPayWebViewActivity {

}
