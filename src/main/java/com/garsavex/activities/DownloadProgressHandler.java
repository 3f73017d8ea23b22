package com.garsavex.activities;

import android.os.Handler;
import android.os.Message;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

/**
 * Handler for download progress messages.
 */
public class DownloadProgressHandler extends Handler {

    @SuppressWarnings("unused")
    public DownloadProgressHandler(IActivity act) {
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                // progress dialog responses
                case 5: // download
                case 11: // update
                case 15: // update missing guide nodes
                case 18: // repair guide media
                case 19: // repair guide nodes
                case 20: // repair node links
                case 29: // repair libraries
                case 33: // verify multiple map entries
                    showIndeterminateProgress();
                    break;

                // finish showing progress dialogs
                case 6: // download success
                case 12: // update success
                case 16: // update missing guide nodes success
                case 22: // repair guide nodes success
                case 25: // repair libraries success
                    dismissIndeterminateProgress();
                    break;

                // Dialog failure cases
                case 7: // download failure
                    handleFailure(R.string.service_download_guide_failed, msg.what);
                    break;

                case 13: // Update guide failure
                    handleFailure(R.string.service_download_guide_failed, msg.what);
                    break;


                case 23: // delete failure
                    handleFailure(R.string.service_delete_failed, msg.what);
                    break;

                case 42: // repair guide media success
                    dismissIndeterminateProgress();
                    break;

                case 41: // repair guide media
                    showIndeterminateProgress();
                    break;

                case 31:
                    handleFailure(R.string.service_download_guide_node_index_db_failed, msg.what);
                    break;

                case 24: // all dialogs should be cancelled
                    dismissProgressDialog();
                    break;

                case 8: //no more free storage
                    handleFailure(R.string.service_download_no_space_left, msg.what);
                    break;

                default:
                    // do nothing
            }
        } catch (Exception e) {
            // TODO: proper handling, not just log
            TwLog.e(getClass(), "Could not handle message " + msg, e);
        }
    }

    private void dismissIndeterminateProgress() {
        // TODO: implement showing and dismissing of indeterminate progress bars
    }

    private void showIndeterminateProgress() {
      // TODO: implement showing and dismissing of indeterminate progress bars
    }

    private void handleFailure(int messageId, int msgWhat) {
      // TODO: implement proper responses to download, repair, update... failures
    }

    private void dismissProgressDialog() {
      // TODO: implement dismissing of progress dialogs
    }

}
