/*
 * Base fragment that insists its host is a ServiceBoundActivity and returns its context typed as
 * one. It also holds a messaging listener for snackbar messages, which callers set from outside.
 */
package me.jalnerel.jalnerel.fragments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import me.jalnerel.jalnerel.activities.ServiceBoundActivity;

public class ServiceBoundFragment extends Fragment {

    public interface MessagingListener {
        void showSnackbarMessage(String message);
        void showSnackbarMessage(int messageID);
    }

    /**
     * Saves a reference to the current MessageListener.
     */
    protected MessagingListener mMessagingListener;
    public void setMessagingListener(MessagingListener listener) {
        mMessagingListener = listener;
    }

    public ServiceBoundFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast only checks the host type. A failure is rethrown naming the host, so attaching
        // to any other activity fails at attach time.
        try {
            ServiceBoundActivity activity = ((ServiceBoundActivity) context);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must be a ServiceBoundActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public ServiceBoundActivity getContext() {
        // Before attach, the superclass returns null, which casts to null. After attach, onAttach
        // has already rejected hosts of any other type.
        return (ServiceBoundActivity) super.getContext();
    }
}
