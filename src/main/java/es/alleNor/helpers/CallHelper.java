/*
 * Shows a contact dialog whose buttons place phone calls for the selected baby, or, when no baby
 * is selected, ask for confirmation before dialling the emergency number. All state lives in
 * static fields shared by the entry point, the listeners and the dialog builders: the caller's
 * Context, the baby and the dialog currently on screen. showDialog stores the arguments, builds
 * the four listeners, then builds and shows the first dialog; listeners read the static fields
 * only when clicked, so they see the values last stored.
 */
package es.alleNor.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.alleNor.R;
import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DataModel;

public class CallHelper
{
    /**
     * Rebuilt by setListeners on every showDialog call; they must be assigned before the dialog is
     * built, because its buttons are wired to whatever these fields hold at that moment.
     */
    private static View.OnClickListener emergencyCallListener,
            genericCallListener,
            cancelEmergencyCallListener,
            acceptEmergencyCallListener;
    private static Context context;
    private static Baby selectedBaby;
    /**
     * Holds whichever dialog is showing: first the contact dialog, then the confirmation dialog
     * that replaces it, so each listener's dismiss acts on the latest one.
     */
    private static AlertDialog callDialog;
    
    /**
     * Any exception while building or showing the dialog is printed and swallowed, so the caller
     * gets no sign of failure.
     */
    public static void showDialog(final Baby selectedBaby, final Context context)
    {
        try 
        {
            CallHelper.selectedBaby = selectedBaby;
            CallHelper.context = context;
            setListeners();
            showDialog();
        }
        catch (Exception e) { e.printStackTrace(); }
    }
    
    private static void setListeners()
    {
        emergencyCallListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // The contact dialog is dismissed in both branches; in the no-baby branch
                    // callDialog is then reassigned to the confirmation dialog, which the cancel
                    // and accept listeners dismiss.
                    callDialog.dismiss();
                    
                    if (selectedBaby == null)
                    {
                        // Ask before calling the emergency number
                        AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(context);
                        conditionsBuilder.setCancelable(true);

                        callDialog = conditionsBuilder.create();
                        
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View tempView = inflater.inflate(R.layout.dialog_query, null);
                        TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
                        tempTextView.setVisibility(View.GONE);

                        tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
                        tempTextView.setText(context.getString(R.string.dialog_contact_call_112));
                        
                        Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
                        tempButton.setText(context.getString(R.string.cancel));
                        // cancelEmergencyCallListener and acceptEmergencyCallListener are assigned
                        // later in setListeners, but before any click can happen, so these buttons
                        // get non-null listeners.
                        tempButton.setOnClickListener(cancelEmergencyCallListener);
                        
                        tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
                        tempButton.setText(context.getString(R.string.ok));
                        tempButton.setOnClickListener(acceptEmergencyCallListener);
                        callDialog.setView(tempView, 0, 0, 0, 0);
                        callDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;

                        callDialog.show();
                    }
                    else
                    {
                        String phone = selectedBaby.getPediatricEmergencyNumber();
                        
                        // An empty number makes the button only close the dialog, with no call.
                        if (!phone.isEmpty())
                        {
                            // ACTION_CALL starts the call directly instead of opening the dialler;
                            // if starting it fails, for example without call permission, the
                            // exception is caught below and only printed.
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + phone));
                            context.startActivity(callIntent);
                        }
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        };
        
        genericCallListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    callDialog.dismiss();
                    
                    // This listener is attached only when a selected baby was found, so
                    // selectedBaby is expected to be set here.
                    String phone = selectedBaby.getPediatricContactNumber();
                    
                    if (!phone.isEmpty())
                    {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phone));
                        context.startActivity(callIntent);
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        };
        
        cancelEmergencyCallListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    callDialog.dismiss();
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        };
        
        acceptEmergencyCallListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    callDialog.dismiss();
                    
                    String phone = "112";
                    
                    if (!phone.isEmpty())
                    {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phone));
                        context.startActivity(callIntent);
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        };
    }
    
    private static void showDialog()
    {
        AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(context);
        conditionsBuilder.setCancelable(true);
        callDialog = conditionsBuilder.create();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tempView = inflater.inflate(R.layout.dialog_contact, null);
        Button tempButton = (Button) tempView.findViewById(R.id.DialogContactOption1Button);
        tempButton.setOnClickListener(emergencyCallListener);
        
        tempButton = (Button) tempView.findViewById(R.id.DialogContactOption2Button);
        // Replaces the baby passed to the public showDialog with the one DataModel reports as
        // selected for this context; the listeners use this value, so null here both hides the
        // second button and sends the first button down the confirmation path.
        selectedBaby = DataModel.getInstance().getSelectedBaby(context);
        
        if (selectedBaby == null)
        {
            tempButton.setVisibility(View.GONE);
        }
        else
        {
            tempButton.setOnClickListener(genericCallListener);
        }
        
        callDialog.setView(tempView, 0, 0, 0, 0);
        callDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushBottomAnimation;

        callDialog.show();
    }
}
