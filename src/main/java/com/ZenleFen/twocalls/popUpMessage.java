/*
 * Shows the about dialog: the fragment inflates the about_popup layout, titles its dialog with the
 * popup_header string, and dismisses itself when the layout's close button is clicked.
 */
package com.ZenleFen.twocalls;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class popUpMessage extends DialogFragment {
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false leaves the view unattached here, because the framework adds the returned
        // view as the dialog's content.
        View view = inflater.inflate(R.layout.about_popup, container, false);
 
        // Set title of popup message
        getDialog().setTitle(R.string.popup_header);
        
        // close popup button
        Button btnCloseButton = (Button) view.findViewById(R.id.close_button);
        btnCloseButton.setOnClickListener(new View.OnClickListener() {
            
        	public void onClick(View v) {
        		// Close the pop-up window
        		popUpMessage.this.dismiss();
            }
        });
        
        return view;
    }
}
