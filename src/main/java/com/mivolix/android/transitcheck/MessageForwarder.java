/*
 * Relays the string value of each InspectionDrawerEvent from the default EventBus to one
 * MessageListener on the main thread. setListener replaces any earlier listener, and events that
 * arrive while none is set are dropped.
 */
package com.mivolix.android.transitcheck;

import app.drawer.InspectionDrawerEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageForwarder {

    private MessageListener listener;

    public MessageForwarder(){

        subscribe();
    }

    private void subscribe(){
        EventBus.getDefault().register(this);
    }

    public void setListener(MessageListener listener){ this.listener = listener; }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(InspectionDrawerEvent message){

        if(listener != null){
            listener.handle(message.getValue());
        }

    }


    public interface MessageListener {
        void handle(String message);
    }
}
