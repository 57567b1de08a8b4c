/*
 * Shows a waiting layout on the scan screen and, when created, asks the service to request a chat
 * with the connected user. Agreement opens ChatActivity and closes this screen; refusal, failure
 * or a lost connection shows a toast and finishes. Every event is also passed on to ScanActivity.
 */
package com.valnonia.aide.ui;

import android.os.Bundle;

import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.types.ServiceResponseData;

/**
 * Asks the connected user for a chat and waits for the answer; opens the chat
 * when the user agrees.
 * 
 * @see ScanActivity
 * @see ChatActivity
 */
public class ChatWaitingActivity extends ScanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.scan_chat_waiting);
        sendActionToCommunicationService(CommunicationService.ACTION_ASK_FOR_CHAT, null);
    }

    @Override
    public void serviceResponse(ServiceResponseData data) {
        switch (data.getAction()) {
        // All three mean the user cannot be reached, so the same busy toast is shown before
        // closing.
        case SERVICE_STOPPED:
        case CONNECTION_USER_FAILED:
        case CONNECTION_LOST:
            Utils.showToastOnUIThread(R.string.user_busy, ChatWaitingActivity.this);
            finish();
            break;
        case RECEIVED_AGREEMENT_FOR_CHAT:
            // The parameter carries the other user's answer; true hands over to ChatActivity,
            // false shows user_refused.
            boolean agreement = (Boolean)data.getParam();
            if (agreement) {
                goToAndFinish(ChatActivity.class);
            }
            else {
                Utils.showToastOnUIThread(R.string.user_refused, ChatWaitingActivity.this);
                finish();                
            }
            break;
        default:
            break;
        }
        super.serviceResponse(data);
    }

    @Override
    public boolean isShowingScanAdverts() {
        return true;
    }

}
