/*
 * Runs a geo chat session over a polling connection: start() issues a receive request whose
 * listener handles each batch of chat messages and then issues the next request, so polling
 * continues until stop() is called or an error occurs with no network. Each batch is routed by a
 * three-state machine that collects incoming chat requests, matches agreements to the chat this
 * side asked for, and delivers messages and stops for the current chat. Outgoing actions (asking,
 * agreeing, declining, sending, stopping) go through Sender, and results reach the caller through
 * GeoCommunicatorListener. The state, current chat id, candidate map and timeout timer are shared
 * between the poll loop, the public calls and the timer task.
 */
package com.valnonia.aide.services.geo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.valnonia.aide.Config;
import com.valnonia.aide.State;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ChatMessageData;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.services.geo.types.ChatCandidateData;
import com.valnonia.aide.types.UserCardData;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeoCommunicator {

  private final Context context;

  private final GeoCommunicatorListener listener;

  /**
   * Task of the receive request in flight; replaced on every reissue so that stop() cancels the
   * latest one.
   */
  private AsyncTask<Void, Void, Void> receiveTask;

  /**
   * Set by stop() and never cleared in this class; while true, the poll listener ignores every
   * response and issues no further request.
   */
  private boolean stop;

  private CommunicationState state;

  /**
   * Id of the chat asked for or joined; 0 until one is assigned, and kept after the chat ends.
   */
  private int currentChatId;

  /**
   * Times out an outgoing chat request; created after each successful askForStartChat and canceled
   * when an agreement arrives, on a new request or in stop().
   */
  private Timer askForChatTimer;

  /**
   * Pending incoming chat requests keyed by chat id; filled while LISTENING and emptied by
   * agreeing or declining.
   */
  private final SparseArray<ChatCandidateData> chatStartCandidates;

  private final ServerResponseListener receiveChatMessageListener;

  private enum CommunicationState {
    LISTENING,
    WAITING_FOR_AGREEMENT,
    CHATTING
  }

  public interface GeoCommunicatorListener {
    void geoCommunicatorStopped();

    void geoCommunicatorAskForStartChat(SparseArray<ChatCandidateData> chatCandidates);

    void geoCommunicatorAgreed(boolean agreed);

    void geoCommunicatorFailedWaitingForAgreement();

    void geoCommunicatorFailedAgreeForChat();

    void geoCommunicatorChatStopped();

    void geoCommunicatorMessageReceived(String message);
  }

  public GeoCommunicator(Context context, GeoCommunicatorListener listener) {
    this.context = context;
    this.listener = listener;
    stop = false;
    currentChatId = 0;
    state = CommunicationState.LISTENING;
    chatStartCandidates = new SparseArray<>();
    receiveChatMessageListener = new ReceiveChatMessageListener();
  }

  /**
   * Handles each poll result and then issues the next poll with itself as listener, which forms
   * the receive loop.
   */
  private class ReceiveChatMessageListener implements ServerResponseListener {
    @Override
    public void serverResponse(ServerResponseData responseData) {
      if (!stop) {
        switch (responseData.getType()) {
          case CONNECTION_ERROR:
          case SERVER_ERROR:
            // On a connection or server error the poll is retried at once while any network is
            // connected; without one the communicator stops, which also ends a requested or active
            // chat.
            if (hasInternetConnection()) {
              receiveTask = Sender.receiveChatMessages(State.getInstance().getAuthorizationData(),
                  this);
            } else {
              stop();
              listener.geoCommunicatorStopped();
            }
            break;
          case OK:
            @SuppressWarnings("unchecked")
            List<ChatMessageData> messages = (List<ChatMessageData>) responseData.getParam();
            // Order matters: when WAITING, agreements are checked first so that, if the peer
            // agreed, messages and a stop in the same batch apply to the new chat, and if it
            // refused, start requests in the batch are collected. When CHATTING, messages are
            // delivered before a stop is checked, so text that arrives in the same batch as the
            // stop still reaches the listener.
            if (state == CommunicationState.LISTENING) {
              checkChatStart(messages);
            } else if (state == CommunicationState.WAITING_FOR_AGREEMENT) {
              checkAgreements(messages);
              if (state == CommunicationState.CHATTING) {
                checkMessages(messages);
                checkChatStop(messages);
              } else if (state == CommunicationState.LISTENING) {
                checkChatStart(messages);
              }
            } else {
              checkMessages(messages);
              checkChatStop(messages);
              if (state == CommunicationState.LISTENING) {
                checkChatStart(messages);
              }
            }
            // Reissued after every OK batch, including an empty one.
            receiveTask = Sender.receiveChatMessages(State.getInstance().getAuthorizationData(),
                this);
            break;
        }
      }
    }
  }

  /**
   * Does nothing when not logged in; otherwise the first receive request starts the loop.
   */
  public void start() {
    State appState = State.getInstance();
    if (appState.isLoggedIn()) {
      receiveTask = Sender.receiveChatMessages(appState.getAuthorizationData(), receiveChatMessageListener);
    }
  }

  /**
   * Ends a requested or active chat on the server before the flag is set and the pending poll is
   * canceled.
   */
  public void stop() {
    if (state != CommunicationState.LISTENING) {
      stopChat();
    }

    if (askForChatTimer != null) {
      askForChatTimer.cancel();
    }

    stop = true;
    if (receiveTask != null) {
      receiveTask.cancel(true);
    }
  }

  /**
   * An agreement for another chat id, or one arriving when not waiting, is declined. State changes
   * inside the loop, so if a batch holds two agreements for the same chat, the second is declined
   * because the first already moved the state to CHATTING.
   */
  private void checkAgreements(List<ChatMessageData> messages) {
    for (ChatMessageData data : messages) {
      if (data.getType() == ChatMessageData.Type.AGREEMENT) {
        if (data.getChatId() != currentChatId || state != CommunicationState.WAITING_FOR_AGREEMENT) {
          disagreeForChat(data.getChatId());
        } else {
          if (data.isAgreed()) {
            if (askForChatTimer != null) {
              askForChatTimer.cancel();
            }
            state = CommunicationState.CHATTING;
            currentChatId = data.getChatId();
            listener.geoCommunicatorAgreed(true);
          } else {
            if (askForChatTimer != null) {
              askForChatTimer.cancel();
            }
            state = CommunicationState.LISTENING;
            listener.geoCommunicatorAgreed(false);
          }
        }
      }
    }
  }

  /**
   * A repeated request for a pending chat id is stored once, and requests arriving outside
   * LISTENING are declined. The listener gets the whole map whenever it is non-empty, so requests
   * from earlier batches are reported again on every poll: with ids 5 and 7 pending, a batch
   * repeating 7 calls the listener with both 5 and 7.
   */
  private void checkChatStart(List<ChatMessageData> messages) {
    for (ChatMessageData message : messages) {
      if (message.getType() == ChatMessageData.Type.START_CHAT) {
        UserCardData userCardData = message.getUserCardData();
        if (state == CommunicationState.LISTENING) {
          if (chatStartCandidates.get(message.getChatId()) == null) {
            chatStartCandidates.append(message.getChatId(),
                new ChatCandidateData(userCardData, message.getChatId()));
          }
        } else {
          disagreeForChat(message.getChatId());
        }
      }
    }

    if (chatStartCandidates.size() > 0) {
      listener.geoCommunicatorAskForStartChat(chatStartCandidates);
    }
  }

  /**
   * Only the first STOP_CHAT for the current chat is acted on; stops for other chat ids are
   * ignored.
   */
  private void checkChatStop(List<ChatMessageData> messages) {
    if (state == CommunicationState.CHATTING) {
      for (ChatMessageData message : messages) {
        if (message.getType() == ChatMessageData.Type.STOP_CHAT) {
          if (message.getChatId() == currentChatId) {
            listener.geoCommunicatorChatStopped();
            state = CommunicationState.LISTENING;
            return;
          }
        }
      }
    }
  }

  /**
   * Each message for the current chat is confirmed to the server by its id and then passed to the
   * listener, in batch order.
   */
  private void checkMessages(List<ChatMessageData> messages) {
    if (state == CommunicationState.CHATTING) {
      for (ChatMessageData message : messages) {
        if (message.getType() == ChatMessageData.Type.MESSAGE) {
          if (message.getChatId() == currentChatId) {
            confirmMessage(message.getMessageId());
            listener.geoCommunicatorMessageReceived(message.getMessage());
          }
        }
      }
    }
  }

  /**
   * The state switches to WAITING before the request is sent, so agreements polled before the
   * reply are compared with the previous currentChatId.
   */
  public void askForStartChat(int userId) {
    state = CommunicationState.WAITING_FOR_AGREEMENT;
    State appState = State.getInstance();
    ChatMessageData startChatMessageData = ChatMessageData.createStartChat(appState.getLicenseData().getUserCard(),
        userId);
    Sender.sendStartChat(startChatMessageData, appState.getAuthorizationData(), new ServerResponseListener() {
      @Override
      public void serverResponse(ServerResponseData responseData) {
        // Cancels the timer of an earlier request so only one timeout is pending.
        if (askForChatTimer != null) {
          askForChatTimer.cancel();
        }
        if (responseData.getType() == ServerResponseData.ResponseType.OK) {
          // On OK the response parameter carries the id of the new chat.
          currentChatId = (int) responseData.getParam();
          final int chatId = currentChatId;
          askForChatTimer = new Timer();
          // The chat id is captured as a final copy, so the timeout stops the chat it was set for
          // even if currentChatId changes later. The peer has Config.START_GEOCHAT_TIMEOUT (30 s)
          // to answer.
          askForChatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
              stopChat(chatId);
              listener.geoCommunicatorFailedWaitingForAgreement();
              // Resets the state only if no agreement or refusal has already moved it out of
              // WAITING.
              if (state == CommunicationState.WAITING_FOR_AGREEMENT) {
                state = CommunicationState.LISTENING;
              }
            }
          }, Config.START_GEOCHAT_TIMEOUT);
        } else {
          // A failed request returns to LISTENING at once and sets no timer.
          state = CommunicationState.LISTENING;
          listener.geoCommunicatorFailedWaitingForAgreement();
        }
      }
    });
  }

  /**
   * Agreeing declines every other pending request. The state becomes CHATTING only once the server
   * confirms; on failure the listener is told and the state is left unchanged.
   */
  public void agreeForChat(final int chatId) {
    Sender.sendChatMessages(ChatMessageData.createAgreeForChat(chatId, true),
        State.getInstance().getAuthorizationData(), new ServerResponseListener() {
          @Override
          public void serverResponse(ServerResponseData responseData) {
            if (responseData.getType() == ServerResponseData.ResponseType.OK) {
              currentChatId = chatId;
              state = CommunicationState.CHATTING;
            } else {
              listener.geoCommunicatorFailedAgreeForChat();
            }
          }
        });
    // Removed first so that the loop below does not decline the chosen chat.
    chatStartCandidates.remove(chatId);
    // Walk backwards, disagreeForChat removes the entry from chatStartCandidates.
    for (int i = chatStartCandidates.size() - 1; i >= 0; i--) {
      int key = chatStartCandidates.keyAt(i);
      disagreeForChat(key);
    }
    chatStartCandidates.clear();
  }

  /**
   * Sends a refusal and drops the id from the pending requests at once, without waiting for the
   * server reply, which is ignored.
   */
  public void disagreeForChat(int chatId) {
    Sender.sendChatMessages(ChatMessageData.createAgreeForChat(chatId, false),
        State.getInstance().getAuthorizationData(), new ServerResponseListener() {
          @Override
          public void serverResponse(ServerResponseData responseData) {
            if (responseData.getType() == ServerResponseData.ResponseType.OK) {
              // Do nothing.
            }
          }
        });
    chatStartCandidates.remove(chatId);
  }

  /**
   * The reply is ignored; a failed confirmation is not retried.
   */
  private void confirmMessage(int messageId) {
    Sender.confirmChatMessage(messageId, State.getInstance().getAuthorizationData(),
        new ServerResponseListener() {
          @Override
          public void serverResponse(ServerResponseData responseData) {
            if (responseData.getType() == ServerResponseData.ResponseType.OK) {
              // Do nothing.
            }
          }
        });
  }

  /**
   * Uses currentChatId, which keeps its last value after a chat ends and is 0 before any chat.
   * Afterwards chat requests are listened for again.
   */
  public void stopChat() {
    stopChat(currentChatId);
    state = CommunicationState.LISTENING;
  }

  /**
   * Sends a stop for the given chat without touching the state; used by the timeout task and by
   * the public stopChat().
   */
  private void stopChat(int chatId) {
    Sender.sendChatMessages(ChatMessageData.createStopChat(chatId),
        State.getInstance().getAuthorizationData(), new ServerResponseListener() {
          @Override
          public void serverResponse(ServerResponseData responseData) {
            // Do nothing.
          }
        });
  }

  /**
   * Uses currentChatId without checking the state, so it reaches the intended chat only while
   * chatting.
   */
  public void sendMessage(String message) {
    Sender.sendChatMessages(ChatMessageData.createMessage(currentChatId, message),
        State.getInstance().getAuthorizationData(), new ServerResponseListener() {
          @Override
          public void serverResponse(ServerResponseData responseData) {
            // Do nothing.
          }
        });
  }

  /**
   * True if the Wi-Fi, mobile or active network reports connected, checked in that order; a
   * missing NetworkInfo counts as not connected.
   */
  private boolean hasInternetConnection() {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if (wifi != null && wifi.isConnected()) {
      return true;
    }
    NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    if (mobile != null && mobile.isConnected()) {
      return true;
    }
    NetworkInfo active = cm.getActiveNetworkInfo();
    return active != null && active.isConnected();
  }
}
