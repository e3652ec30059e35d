/*
 * String constants that label UI controls and analytics events. They cover display titles, control
 * ids prefixed "btn_", "sw_" and "action_", dialog outcome keys with their readable labels, event
 * names and user messages. Entries of different kinds are interleaved, so look them up by name,
 * not by position. All fields are public static and non-final, so an assignment anywhere changes
 * the value for every reader.
 */
package app.activity;

public abstract class UiStrings {
    /**
     * Each title like this has a "btn_" id for the same subject nearby, such as
     * exportHistoryButtonId. The two values differ in form and must not be swapped.
     */
    public static String exportHistoryTitle = "Export History";
    /**
     * Shares the "fta_" prefix with ftaDialogYesKey, ftaDialogNoKey and ftaCancelKey further down,
     * and feedbackAppDismissLabel is its readable form.
     */
    public static String feedbackAppDismissKey = "fta_dismiss";
    public static String exportHistoryButtonId = "btn_exportHistory";
    public static String feedbackAppDismissLabel = "Feedback App Dismiss";
    public static String clearHistoryTitle = "Clear History";
    /**
     * Each rateThisApp_* key (now, later, never, cancel, dismiss) has a matching "Rate ..." label
     * two lines below it.
     */
    public static String rateThisAppNowKey = "rateThisApp_now";
    public static String clearHistoryButtonId = "btn_clearHistory";
    public static String rateNowLabel = "Rate Now";
    public static String resetTitle = "Reset";
    public static String rateThisAppLaterKey = "rateThisApp_later";
    public static String resetButtonId = "btn_reset";
    public static String rateLaterLabel = "Rate Later";
    public static String purchaseButtonId = "btn_purchase";
    public static String rateThisAppNeverKey = "rateThisApp_never";
    public static String purchaseTitle = "Purchase";
    public static String rateNeverLabel = "Rate Never";
    public static String feedbackButtonId = "btn_feedback";
    public static String rateThisAppCancelKey = "rateThisApp_cancel";
    public static String feedbackRateTitle = "Feedback Rate";
    public static String rateCancelLabel = "Rate Cancel";
    public static String rateButtonId = "btn_rate";
    public static String rateThisAppDismissKey = "rateThisApp_dismiss";
    public static String rateThisAppTitle = "Rate this App";
    public static String rateDismissLabel = "Rate Dismiss";
    public static String termsButtonId = "btn_terms";
    public static String imageNotSavedMessage = "Image not saved";
    public static String termsTitle = "Terms";
    public static String imageSavedMessage = "Image saved";
    public static String privacyButtonId = "btn_privacy";
    public static String folderNotCreatedMessage = "Folder not created";
    public static String privacyTitle = "Privacy";
    public static String sdCardNotFoundMessage = "SD card not found";
    /**
     * The value reads "Subscriptions Manage", the reverse of the field name's word order, so any
     * text comparison must use the value as written.
     */
    public static String manageSubscriptionsTitle = "Subscriptions Manage";
    /**
     * Ends with a space, so text appended to it follows directly after "for ".
     */
    public static String appNotFoundMessage = "App not found for ";
    public static String manageSubscriptionsButtonId = "btn_purchaseSubsManage";
    /**
     * Event names mostly use underscores, as in "Start_App", but backPressedEvent uses a space
     * ("Back Pressed"), so matching must use the exact values.
     */
    public static String startAppEvent = "Start_App";
    public static String settingsActionBarEvent = "Settings_ActionBar";
    public static String newInstallEvent = "New_Install";
    /**
     * Each "action_" id sits next to an "..._ActionBar" event for the same menu item, for example
     * settingsActionId with settingsActionBarEvent.
     */
    public static String settingsActionId = "action_settings";
    public static String reinstallEvent = "Reinstall";
    public static String shareActionBarEvent = "Share_ActionBar";
    public static String updateFirstOpenEvent = "Update_first_open";
    public static String shareActionId = "action_share";
    public static String oldVersionEvent = "Old_Version";
    public static String scanImageActionBarEvent = "Scan_Image_ActionBar";
    public static String currentVersionEvent = "Current_Version";
    public static String scanImageActionId = "action_scan_image";
    public static String eventsPerSessionKey = "Events_per_session";
    public static String filterHistoryActionBarEvent = "Filter_History_ActionBar";
    public static String contentSelectsEvent = "Content_Selects";
    public static String filterHistoryActionId = "action_filter_history";
    public static String exceptionsEvent = "Exceptions";
    public static String backPressedEvent = "Back Pressed";
    public static String exportHistoryActionBarEvent = "Export_History_ActionBar";
    /**
     * These three tags differ only in their last letters ("CFCA", "CFC", "CFS"), so a prefix match
     * on "CFC" would also match "CFCA".
     */
    public static String cfcaTag = "CFCA";
    public static String backButtonId = "btn_back";
    public static String exportHistoryActionId = "action_export_history";
    public static String cfcTag = "CFC";
    public static String deleteBarcodeTitle = "Delete Barcode";
    public static String clearHistoryActionBarEvent = "Clear_History_ActionBar";
    public static String cfsTag = "CFS";
    public static String deleteButtonId = "btn_delete";
    public static String clearHistoryActionId = "action_clear_history";
    public static String openBarcodeTitle = "Open Barcode";
    public static String tipCloseButtonId = "btn_tipClose";
    public static String openBarcodeButtonId = "btn_openBarcode";
    public static String finishTutorialTitle = "Finish Tutorial";
    public static String flashTitle = "Flash";
    /**
     * The readable event "TutorialA Tap Out" and the key "tap_outTutorialA" name the same action
     * in different forms.
     */
    public static String tutorialATapOutEvent = "TutorialA Tap Out";
    public static String flashButtonId = "btn_flash";
    public static String tapOutTutorialAKey = "tap_outTutorialA";
    public static String flipCameraTitle = "Flip Camera";
    public static String tapAutoFocusKey = "tap_autoFocus";
    public static String flipCameraButtonId = "btn_flipCamera";
    public static String forceAutoFocusTitle = "Force AutoFocus";
    public static String scanImageTitle = "Scan Image";
    /**
     * The lta_* keys go with the "Like App ..." labels for yes, medium, no, cancel and dismiss.
     * The fta_* dialog keys have no medium option.
     */
    public static String ltaDialogYesKey = "lta_dialog_yes";
    public static String scanImageButtonId = "btn_scanImage";
    public static String likeAppYesLabel = "Like App Yes";
    public static String saveImageTitle = "Save Image";
    public static String ltaDialogMediumKey = "lta_dialog_medium";
    public static String saveImageButtonId = "btn_saveImage";
    public static String likeAppMediumLabel = "Like App Medium";
    public static String shareImageEvent = "Share_Image";
    public static String ltaDialogNoKey = "lta_dialog_no";
    public static String shareImageButtonId = "btn_shareImage";
    public static String likeAppNoLabel = "Like App No";
    public static String openImageTitle = "Open Image";
    public static String ltaCancelKey = "lta_cancel";
    public static String openImageButtonId = "btn_openImage";
    public static String likeAppCancelLabel = "Like App Cancel";
    /**
     * Invert color has both a switch id, "sw_invertColor", and a button id, "btn_invertColor", and
     * vibrate has both forms too. Use the one that the control actually reports.
     */
    public static String invertColorSwitchId = "sw_invertColor";
    public static String ltaDismissKey = "lta_dismiss";
    public static String invertColorTitle = "Invert color";
    public static String likeAppDismissLabel = "Like App Dismiss";
    public static String invertColorButtonId = "btn_invertColor";
    public static String ftaDialogYesKey = "fta_dialog_yes";
    public static String vibrateSwitchId = "sw_vibrate";
    public static String feedbackAppYesLabel = "Feedback App Yes";
    public static String vibrateTitle = "Vibrate";
    public static String ftaDialogNoKey = "fta_dialog_no";
    public static String vibrateButtonId = "btn_vibrate";
    public static String feedbackAppNoLabel = "Feedback App No";
    public static String shareAppTitle = "Share App";
    public static String ftaCancelKey = "fta_cancel";
    public static String shareButtonId = "btn_share";
    public static String feedbackAppCancelLabel = "Feedback App Cancel";
}
