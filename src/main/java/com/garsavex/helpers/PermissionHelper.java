package com.garsavex.helpers;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives a single runtime permission request at a time; the fields hold state between the request
 * call and its result callback.
 */
public class PermissionHelper {
    
    /**
     * Outcome of a permission result callback; a result that is not valid means the callback
     * belonged to another request.
     */
    public interface PermissionCheckResult {
        boolean isValid();
        boolean isGranted();
        String getCheckingPermission();
        int getRequestCode();
        boolean isPermissionRationaleShown();
        boolean isPermissionSettingsPromptShown();
        boolean isDontAskAgainChecked();
    }
    
    private boolean permissionSettingsPromptEnabled;
    private String checkingPermission, errorMessage, rationale;
    private int requestCode;
    private boolean rationaleShown;
    
    /**
     * Creates a {@link PermissionHelper} with enabled {@code Settings} prompting.
     * 
     * In addition to the default behavior defined by Android for permission requests,
     * additionally starts the application details settings screen for further
     * permission management when the {@code "NEVER ASK AGAIN"} option is checked
     * and the request was denied, after asking the user whether or not he desires it.
     */
    public PermissionHelper() {
        this(true);
    }
    
    /**
     * Creates a {@link PermissionHelper}.
     * 
     * @param permissionSettingsPromptEnabled whether or not to enable the {@code Settings} prompting.
     */
    public PermissionHelper(boolean permissionSettingsPromptEnabled) {
        this.permissionSettingsPromptEnabled = permissionSettingsPromptEnabled;
    }

    //
    // AbstractFragment
    //
    
    public boolean checkAndRequest(
        int requestCode,
        String checkingPermission,
        String rationale,
        String errorMessage,
        AbstractFragment fragment
    ) {
        // Storing state before the grant check means even an already granted permission overwrites
        // any pending request.
        this.rationale = rationale;
        this.errorMessage = errorMessage;
        
        this.checkingPermission = checkingPermission;
        this.requestCode = requestCode;
        rationaleShown = false;
        String[] permissions = {checkingPermission};
        
        // Returns true only when already granted; false means a request was issued and
        // onRequestPermissionsResult must be forwarded.
        int result = ContextCompat.checkSelfPermission(fragment.getActivity(), checkingPermission);
        if (PackageManager.PERMISSION_GRANTED == result) {
            return true; // permission is already granted
        }
        // the permission is not granted...
        
        // Asking for permission at run-time
        if (fragment.shouldShowRequestPermissionRationale(checkingPermission)) {
            // user already denied this permission previously, and did not check "NEVER ASK AGAIN",
            // so explain why this permission is needed (done in onRequestPermissionsResult)
            rationaleShown = true;
            fragment.requestPermissions(permissions, requestCode);
            return false; // will result in onRequestPermissionsResult()
        }
        // user has not ignored the permission request, or "NEVER ASK AGAIN" is checked
        // therefore, can request permission directly
        fragment.requestPermissions(permissions, requestCode); // returns immediately
        return false; // will result in onRequestPermissionsResult()
    }
    
    public PermissionCheckResult onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults,
        AbstractFragment fragment
    ) {
        // Request codes of other requests, including any arriving after a reset to -1, yield a
        // null result with no side effects.
        if (this.requestCode != requestCode) {
            return new NullPermissionCheckResult(); // not our permission request
        }

        PermissionCheckResult result = new DefaultPermissionCheckResult(
                requestCode,
                checkingPermission,
                rationaleShown,
                fragment.shouldShowRequestPermissionRationale(checkingPermission),
                permissions,
                grantResults
        );

        if (!result.isValid()) {
            return new NullPermissionCheckResult(); // not our permission check
        }

        // The settings prompt appears only on a denial where no rationale was shown before and
        // none would be shown now.
        if (permissionSettingsPromptEnabled && result.isPermissionSettingsPromptShown()) {
            // DID USER SELECT "NEVER ASK AGAIN...?", so prompt user about application details screen
            fragment
                    .getDialogManager()
                    .showPromptUser(
                            null,
                            rationale
                                    + "\n\n"
                                    + fragment.getString(R.string.permission_not_granted_instructions),
                            null,
                            fragment.getString(R.string.nav_drawer_settings),
                            fragment.getString(R.string.dialog_cancel),
                            null
                    )
                    .setOnClickListener(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (DialogInterface.BUTTON_POSITIVE == i) {
                                // Only the positive button opens the app settings screen; cancel
                                // just dismisses the prompt.
                                fragment.startActivity(ActivityHelper.createAppSettingsScreenIntent(fragment.getActivity()));
                            }
                        }

                    });

        } else if (!result.isGranted()) {
            // permission was denied
            if (null != errorMessage) {
                Toast.makeText(
                        fragment.getActivity(),
                        errorMessage,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        
        // Reset after every handled result, so a repeated callback for the same code is ignored as
        // foreign.
        checkingPermission = null;
        rationaleShown = false;
        errorMessage = null;
        rationale = null;
        this.requestCode = -1;

        return result;
    }
    
    //
    // AbstractFragmentActivity
    //
    
    public boolean checkAndRequest(
        int requestCode,
        String checkingPermission,
        String rationale,
        String errorMessage,
        AbstractFragmentActivity fragmentActivity
    ) {
        // Same flow as the fragment variant, using the activity for the checks and the request.
        this.rationale = rationale;
        this.errorMessage = errorMessage;
        
        this.checkingPermission = checkingPermission;
        this.requestCode = requestCode;
        rationaleShown = false;
        String[] permissions = {checkingPermission};
        
        // Returns true only when already granted; false means the activity must forward its result
        // callback here.
        int result = ActivityCompat.checkSelfPermission(fragmentActivity, checkingPermission);
        if (PackageManager.PERMISSION_GRANTED == result) {
            return true; // permission is already granted
        }
        // the permission is not granted...
        
        // Asking for permission at run-time
        if (ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity, checkingPermission)) {
            // user already denied this permission previously, and did not check "NEVER ASK AGAIN",
            // so explain why this permission is needed (done in onRequestPermissionsResult)
            rationaleShown = true;
            ActivityCompat.requestPermissions(fragmentActivity, permissions, requestCode);
            return false; // will result in onRequestPermissionsResult()
        }
        // user has not ignored the permission request, or "NEVER ASK AGAIN" is checked
        // therefore, can request permission directly
        ActivityCompat.requestPermissions(fragmentActivity, permissions, requestCode); // returns immediately
        return false; // will result in onRequestPermissionsResult()
    }
    
    public PermissionCheckResult onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults,
        AbstractFragmentActivity fragmentActivity
    ) {
        // Foreign request codes yield a null result and leave the pending state untouched.
        if (this.requestCode != requestCode) {
            return new NullPermissionCheckResult(); // not our permission request
        }

        PermissionCheckResult result = new DefaultPermissionCheckResult(
                requestCode,
                checkingPermission,
                rationaleShown,
                ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity, checkingPermission),
                permissions,
                grantResults
        );

        if (!result.isValid()) {
            return new NullPermissionCheckResult(); // not our permission check
        }
        
        // The settings prompt replaces the error toast; both are never shown for the same result.
        if (permissionSettingsPromptEnabled && result.isPermissionSettingsPromptShown()) {
            // DID USER SELECT "NEVER ASK AGAIN...?", so prompt user about application details screen
            fragmentActivity
                    .getDialogManager()
                    .showPromptUser(
                            null,
                            rationale
                                    + "\n\n"
                                    + fragmentActivity.getString(R.string.permission_not_granted_instructions),
                            null,
                            fragmentActivity.getString(R.string.nav_drawer_settings),
                            fragmentActivity.getString(R.string.dialog_cancel),
                            null
                    )
                    .setOnClickListener(new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (DialogInterface.BUTTON_POSITIVE == i) {
                                                    fragmentActivity.startActivity(ActivityHelper.createAppSettingsScreenIntent(fragmentActivity));
                                                }
                                            }

                                        }
                    );

        } else if (!result.isGranted()) {
            // permission was denied
            if (null != errorMessage) {
                Toast.makeText(
                        fragmentActivity,
                        errorMessage,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        
        // Reset after every handled result so a later callback with the same code is rejected.
        checkingPermission = null;
        rationaleShown = false;
        errorMessage = null;
        rationale = null;
        this.requestCode = -1;

        return result;
    }
    
    /**
     * Derives the check flags from the grant results of one callback.
     */
    private static final class DefaultPermissionCheckResult implements PermissionCheckResult {

        final boolean valid, granted, dontAskAgainChecked, permissionRationaleShown, permissionSettingsPromptShown;
        final String checkingPermission;
        final int requestCode;

        public DefaultPermissionCheckResult(
                int requestCode,
                String checkingPermission,
                boolean userRationaleWasShown,
                boolean shouldShowRationale,
                String[] permissions,
                int[] grantResults
        ) {
            this.requestCode = requestCode;
            this.checkingPermission = checkingPermission;
            this.permissionRationaleShown = userRationaleWasShown;
            // Assumes grantResults is at least as long as permissions; a shorter array throws
            // here.
            final int length = permissions.length;
            final Map<String, Boolean> permissionToGrantResult = new HashMap<>(length);
            for (int i = 0; i < length; i++) {
                permissionToGrantResult.put(permissions[i], PackageManager.PERMISSION_GRANTED == grantResults[i]);
            }
            // An empty permissions array, as with a cancelled request, gives valid false and
            // therefore granted false.
            valid = permissionToGrantResult.keySet().contains(checkingPermission);
            granted = valid && permissionToGrantResult.get(checkingPermission);
            // Example: denied with no rationale now wanted counts as "never ask again"; if a
            // rationale was shown before, the settings prompt is skipped.
            dontAskAgainChecked = !granted && !shouldShowRationale;
            permissionSettingsPromptShown = !userRationaleWasShown && dontAskAgainChecked;
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public boolean isGranted() {
            return granted;
        }

        @Override
        public String getCheckingPermission() {
            return checkingPermission;
        }

        @Override
        public int getRequestCode() {
            return requestCode;
        }

        @Override
        public boolean isPermissionRationaleShown() {
            return permissionRationaleShown;
        }

        @Override
        public boolean isPermissionSettingsPromptShown() {
            return permissionSettingsPromptShown;
        }

        @Override
        public boolean isDontAskAgainChecked() {
            return dontAskAgainChecked;
        }

    }
    
    /**
     * Result for callbacks this helper does not own: every flag false, empty permission and code
     * -1.
     */
    private static final class NullPermissionCheckResult implements PermissionCheckResult {

        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public boolean isGranted() {
            return false;
        }

        @Override
        public String getCheckingPermission() {
            return "";
        }

        @Override
        public int getRequestCode() {
            return -1;
        }

        @Override
        public boolean isPermissionRationaleShown() {
            return false;
        }

        @Override
        public boolean isPermissionSettingsPromptShown() {
            return false;
        }

        @Override
        public boolean isDontAskAgainChecked() {
            return false;
        }

    }

}
