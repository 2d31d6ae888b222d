/*
 * Shows a two-button alert whose text comes from the fragment arguments. The button labelled
 * Decline calls the host activity's reject handler, and the one labelled Accept calls its accept
 * handler. Either button then clears the host's isShowingInvite flag. Build it with newInstance so
 * the message argument exists before onCreateDialog reads it.
 */
package ralrolix.android.conference.webrtc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class AcceptRejectDialogFragment extends DialogFragment
{
    public static AcceptRejectDialogFragment newInstance(String message) {
        AcceptRejectDialogFragment frag = new AcceptRejectDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        super.onCreate(savedInstanceState);

        // The "message" key must match the one newInstance writes. A fragment created without
        // newInstance has no arguments, so getArguments() returns null here.
        String message = getArguments().getString("message");
        builder.setMessage(message);
        builder.setPositiveButton("Decline",new DialogInterface.OnClickListener()
        {
            // Both listeners cast getActivity() to MainActivity, so the dialog may only be shown
            // from that activity.
            @Override public void onClick(DialogInterface dialog, int which) {
                ((MainActivity)getActivity()).doRejectClickOnDialog();
                ((MainActivity)getActivity()).isShowingInvite=false;
            }
        });
        builder.setNegativeButton("Accept",new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which) {
                ((MainActivity)getActivity()).doAcceptClickOnDialog();
                ((MainActivity)getActivity()).isShowingInvite=false;
            }
        });
        return builder.create();
    }
}
