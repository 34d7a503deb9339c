/*
 * Lists up to 100 rows of the rules table, sorted by name, and lets the user add a rule, change
 * its type or delete it. init sets up the add button and its AddRuleFragment dialog, then calls
 * numberRuleToArray, which rebuilds the list adapter from the database each time. Dismissing the
 * add dialog, swipe-to-refresh, onResume, deleting a row and changing a rule all reload the list
 * by calling init again. Editing passes the tapped row's position through a preference key, from
 * the click handler to changeRule.
 */
package com.fenvidex.phone2crm.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.NumberRuleInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;

import java.util.ArrayList;

public class RulesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "RulesFragment";
	/**
	 * Preference key for the position of the row last tapped for editing. editRuleClick writes it
	 * and changeRule reads it back after the choice dialog closes.
	 */
	private static final String NUMBER_RULE_ITEM = "numb_rule_item";

	private static final int REQUEST_ADD_RULE = 1;
	private static final float SIZE_ICON = 26f;

	private long prevId;
	Typeface fontAwesomeFont;
	View myView;
	SwipeRefreshLayout swipeLayout;
	TextDrawable addDrawable;

	ListView mListView;
	ArrayList<NumberRuleInfo> arrayOfNumberRules=null;

	public RulesFragment() {
		super();
		prevId = -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	   myView = inflater.inflate(R.layout.rules_layout, container, false);
	   getActivity().setTitle(getActivity().getResources().getString(R.string.rules));
	   swipeLayout = myView.findViewById(R.id.swiperefresh);
	   swipeLayout.setOnRefreshListener(this);
	   // Loaded before init, because init draws the add-button icon with this font.
	   fontAwesomeFont = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
	   init(myView);
	   return myView;
	}

	private void init(View view){
		Log.d(TAG, "init");
		mListView = (ListView) myView.findViewById(R.id.listView);

		// A fresh add dialog is built on every init call. Its dismiss listener goes through
		// resume, so a newly added rule shows up at once.
		final AddRuleFragment dlg1 = new AddRuleFragment();
		dlg1.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				resume();
			}
		});

        int icon_size;
        // Converts 26sp to pixels for the current screen. If resources can't be read, the raw
        // value 26 is used as pixels instead.
        try {
            icon_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, SIZE_ICON, getResources().getDisplayMetrics());
        }catch (Exception e){
            Log.e(TAG, "init icon_size E: " + e.getMessage());
            icon_size = (int) SIZE_ICON;
        }
        FloatingActionButton fab = (FloatingActionButton) myView.findViewById(R.id.fab);
        // The plus glyph is drawn in white with the FontAwesome font, on a rectangle of color 0,
        // which is fully transparent.
        addDrawable = TextDrawable.builder().beginConfig()
                .textColor(Color.WHITE)
                .fontSize(icon_size)
                .toUpperCase()
                .useFont(fontAwesomeFont)
                .endConfig()
                .buildRect(getString(R.string.icon_plus), 0);
        fab.setImageDrawable(addDrawable);
		fab.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg1.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), dlg1.getClass().getName());
			}
		});
		numberRuleToArray();
	}

	/**
	 * Lets the anonymous dismiss listener reach onResume, which calls init and so reloads the
	 * rules.
	 */
	void resume(){
		onResume();
	}

	/**
	 * The adapter is created around the new, still-empty list before the query fills it, so the
	 * rows appear once the adapter is set below. Any exception is logged and the previous adapter
	 * stays in place.
	 */
	public void numberRuleToArray(){
        try{
			// Empties the list that backs the adapter already attached to the view, before the
			// field points to a new list.
			if(arrayOfNumberRules!=null) arrayOfNumberRules.clear();
            arrayOfNumberRules = new ArrayList<NumberRuleInfo>();
            RuleListAdapter adapter = new RuleListAdapter(getActivity(), arrayOfNumberRules);

            SQLiteDatabase database = DBManager.getInstance().openDatabase();
            // With no database the method returns before setAdapter, so the view keeps its old
            // adapter, whose list was just cleared.
            if(database == null) return;
			Cursor cursor = database.rawQuery("select _id, name, rule_id, number, unknown from rules order by name limit 100", null);
			if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
					NumberRuleInfo numberRule = new NumberRuleInfo();
					// set takes the number before the name, the reverse of the query's column
					// order.
					numberRule.set(cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("number")),
                            cursor.getString(cursor.getColumnIndex("name")),
							cursor.getInt(cursor.getColumnIndex("rule_id")),
                            cursor.getInt(cursor.getColumnIndex("unknown")));
                    arrayOfNumberRules.add(numberRule);
				}
            }
            if (cursor != null) {
                cursor.close();
            }
			// Paired with openDatabase above. It runs only when the read finishes without an
			// exception.
			DBManager.getInstance().closeDatabase();
			mListView.setAdapter(adapter);
			try {
				// Shows the empty-state text when the query returned no rows, and hides it
				// otherwise.
				if(mListView.getCount() == 0) myView.findViewById(R.id.tvRulesInfo).setVisibility(View.VISIBLE);
				else myView.findViewById(R.id.tvRulesInfo).setVisibility(View.GONE);
			}catch (Exception e){
				Log.e(TAG,"numberRuleToArray E1: "+ e.getMessage());
			}
        }catch(Exception e){
           Log.e(TAG,"numberRuleToArray E: "+ e.getMessage());
        }
    }


    /**
     * Builds one row per rule: the name, the rule label and a delete icon. Each clickable view
     * carries its row position as a String tag.
     */
    public class RuleListAdapter extends ArrayAdapter<NumberRuleInfo> {
	   private static final String TAG = "RuleListAdapter";
	   private Context context;

	   public RuleListAdapter(Context context, ArrayList<NumberRuleInfo> users) {
			super(context, 0, users);
			this.context = context;
	   }

	   @Override
	   public View getView(final int position, View convertView, ViewGroup parent) {
		  NumberRuleInfo numberRuleInfo = getItem(position);

		  if (convertView == null) {
			 convertView = LayoutInflater.from(getContext()).inflate(R.layout.rule_list_item_view, parent, false);			 
		  }      
		  // Rows are recycled, so tags and listeners are reset on every call. The click handlers
		  // parse the tag back into an int position.
		  convertView.setTag(""+position);		 
		  
		  LinearLayout llRule = convertView.findViewById(R.id.llRule);
		  llRule.setTag(""+position);
		  llRule.setOnClickListener(editRuleClick);
		  
		  final TextView tvName = convertView.findViewById(R.id.tvName);
           String fullName = numberRuleInfo.name;
           // For an unknown number whose name differs from the number, the number goes on a second
           // line. For example, name "Office" and number "555" show as "Office \n555".
           if(!fullName.equals(numberRuleInfo.number) && (numberRuleInfo.unknown == 1)) fullName += " \n" + numberRuleInfo.number;
		  tvName.setText(fullName);
		  tvName.setTag(""+position);
		  tvName.setOnClickListener(editRuleClick);
		  
		  TextView tvRule = convertView.findViewById(R.id.tvRule);
		  tvRule.setTag(""+position);
		  tvRule.setOnClickListener(editRuleClick);

		  Typeface font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
		  TextView tvDrop = convertView.findViewById(R.id.dropRule);
		  tvDrop.setTypeface(font);
		  tvDrop.setTag(""+position);
		  tvDrop.setTextColor(getResources().getColor(R.color.oracityLayoutColor));
		  tvDrop.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				Log.d(TAG, "clickDropRule: "+ v.getTag());
				final int index;
				try {
					index = Integer.parseInt((String) v.getTag());
				} catch (Exception e) {return;}
				// The row's database id is read now, so the confirmed delete removes that exact
				// row and init then reloads the list.
				final long id = getItem(index).id;

				AlertDialog.Builder builder1 = new AlertDialog.Builder(context, R.style.AlertChb);
				builder1.setTitle(R.string.warning);
				builder1.setMessage(context.getString(R.string.dlg_rule_will_be_lost));
				builder1.setNegativeButton(R.string.cancel, null);
				builder1.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int which) {
					  DBManager.deleteFtomTableRules(id);
					  init(myView);
				   }
				});
				builder1.show();
			 }
		  });
         String typeRule;
           int colorRule;
		  // Stored rule codes: 0 shows never ask, 1 shows always ask, 2 shows don't save. Any
		  // other value is shown as always ask.
		  switch(numberRuleInfo.rule){
			 case 0:
				typeRule = context.getString(R.string.never_ask);
                 colorRule = R.color.ruleSave;
				break;
			 case 1:
				typeRule = context.getString(R.string.always_ask);
                 colorRule = R.color.ruleAsk;
				break;
			 case 2:
				typeRule = context.getString(R.string.dont_save);
                 colorRule = R.color.ruleDontSave;
			 break;
			 default:
				typeRule = context.getString(R.string.always_ask);
				colorRule = R.color.ruleAsk;
		  }
		  tvRule.setText(typeRule);
          tvRule.setTextColor(context.getResources().getColor(colorRule));
          return convertView;
	   }

	   /**
	    * Shared by the row, the name and the rule label, so a tap on any of them opens the rule
	    * choice for that position.
	    */
	   View.OnClickListener editRuleClick = new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {		
			 Log.d(TAG, "editRuleClick: "+ v.getTag());
			 int index;
			 try {
				index = Integer.parseInt((String) v.getTag());
				// The position is stored because changeRule receives only the chosen dialog item,
				// not the row.
				Prefs.getPrefsPtr().savePrefsByKey(NUMBER_RULE_ITEM, index);
					NumberRuleInfo numRuleInfo = getItem(index);
					showDlgSelectRule(context, numRuleInfo.rule, null);
			 } catch (Exception e) {
				Log.e(TAG, "editRuleClick onClick E: " + e.getMessage()); 
			 }
		  }
	   };

	   /**
	    * Maps the dialog item to a stored code: item 0 to 0 (never ask), 1 to 2 (don't save), 2 to
	    * 1 (always ask), and 3 passes through as 3. For example, picking "don't save" on a row
	    * stored as 1 writes 2 and reloads the list.
	    */
	   private void changeRule(int select){
		  int rule, type;
		  switch(select){
			 case 0:
				type = 0;
				break;
			 case 1:
				type = 2;
				break;
			case 3:
				type = 3;
				break;
			 default:
				type = 1;
		  }
		  int numbRuleItem =  Prefs.getPrefsPtr().getPrefsIntByKey(NUMBER_RULE_ITEM);
		  NumberRuleInfo numRuleInfo;
		  try{
		      numRuleInfo = getItem(numbRuleItem);
              rule = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? numRuleInfo.rule: numRuleInfo.rule;
		  }catch (Exception e){
		      Log.e(TAG, "changeRule E: " + e.getMessage());
		      return;
          }
          // Choosing the type the row already has writes nothing and skips the reload.
          if(type == rule) return;

			// The row's long id is narrowed to int for DBManager.changeRule.
			DBManager.changeRule(null, (int)numRuleInfo.id, type);
		  init(myView);
	   }

	   /**
	    * Does the inverse of changeRule's mapping to preselect the item: stored 0 to item 0, 2 to
	    * item 1, 3 to 3, and any other code, including 1, to item 2 (always ask). A stored 2
	    * therefore opens with "don't save" checked.
	    */
	   public void showDlgSelectRule(Context context, int rule, DialogInterface.OnClickListener mcl){
		  AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertChb);
		  builder.setCancelable(true);

		  int type;
		  switch(rule){
			 case 0:
				type=0;			
				break;
			 case 2:
				type=1;
			 break;
			 case 3:
				 type = 3;
				 break;

			 default:
				type=2;
		  }		 
		  
		   final String[] rules = new String[] {context.getString(R.string.never_ask), 
                   context.getString(R.string.dont_save), context.getString(R.string.always_ask)};
		   		   
		  builder.setTitle(R.string.dlg_title_edit_rule);
		  
		   // Tapping an item applies it at once and closes the dialog, so there is no confirm
		   // button.
		   builder.setSingleChoiceItems(rules, type, new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int item) {
				changeRule(item);
				dialog.dismiss();
			 }
		  });

		  builder.show();
	   }
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the list on every resume, including the manual call made when the add dialog is
		// dismissed.
		init(myView);
	}

	@Override
	public void onRefresh() {
		Log.d(TAG,"onRefresh");
		// The reload runs synchronously, so the spinner can be stopped right after it.
		init(myView);
		swipeLayout.setRefreshing(false);
	}

}
