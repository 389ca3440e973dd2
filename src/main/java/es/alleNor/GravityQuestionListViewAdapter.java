/*
 * Builds one row per Question showing its description and a checkbox. Each row's checked state is
 * kept by list position in a SparseBooleanArray, so recycled row views show the right state.
 * Checkbox taps update that state and pass the tapped question to the hosting SymptomsActivity's
 * gravityQuestionListener, so the adapter must be created with a SymptomsActivity as its context.
 */
package es.alleNor;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import es.alleNor.datamodel.Question;

import java.util.ArrayList;

public class GravityQuestionListViewAdapter extends ArrayAdapter<Question>{
	
	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<Question> questions;
	/**
	 * Positions never tapped read as false, so every checkbox starts unchecked.
	 */
	private SparseBooleanArray checked = new SparseBooleanArray();
	
	public GravityQuestionListViewAdapter(Context context, int textViewResourceId, ArrayList<Question> questions) {
		super(context,textViewResourceId,questions);
		
		this.context = context;
		this.questions = questions; 
        
	}
	
	@Override 
    public View getView(int position, View convertView, ViewGroup parent) { 
      
		// The inflater is looked up once, on the first row request.
		if (mInflater == null) {
			mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
        
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.symptoms_gravity_question, null); 
        }
        
        Question question = questions.get(position);
        if (question != null) {
                TextView tempTextView = (TextView)convertView.findViewById(R.id.SymptomsGravityQuestionTitleTextView);
                tempTextView.setText(question.getDescription());
                
                //Dinamic checkbox
                CheckBox tempCheckBox = (CheckBox)convertView.findViewById(R.id.SymptomsGravityQuestionTitleCheckBox);
                // Recycled rows keep their previous checked state, so each row is set from the
                // state recorded for its position when its checkbox was tapped.
                tempCheckBox.setChecked(checked.get(position));
                // The position tag lets the one shared listener find which question a tapped
                // checkbox belongs to.
                tempCheckBox.setTag(position);
                tempCheckBox.setOnClickListener(checkboxListener);
        }
        
        return convertView; 
        
	}
	
	private OnClickListener checkboxListener = new OnClickListener() {
    	public void onClick(View v) {
    			try{
    				int position = (Integer)v.getTag();
    				// isChecked already holds the toggled state when onClick runs, so it is stored
    				// as is. A context that is not a SymptomsActivity makes the cast below throw,
    				// and that exception is caught and printed.
    				checked.put(position, ((CheckBox)v).isChecked());
    				Question question = questions.get(position);
    				
    				((SymptomsActivity)context).gravityQuestionListener(question);
    				
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		
        }
    };

}
