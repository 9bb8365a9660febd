/*
 * Collects a memory card type and a file name for a new card, and enables the create button only
 * when both are present. onCreate binds the layout's views by hand, one lookup at a time, and
 * throws an exception naming the first view it cannot find. A text watcher keeps the name ending
 * in ".ps2" and rechecks the button after every edit. Back and the Up arrow both finish with a
 * canceled result.
 */
package xyz.calvevia.android;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.android.material.button.MaterialButton;

import databinding.CreateMemoryCardBinding;

import app.ui.listeners.LocaleAwareActivity;

import app.ui.listeners.ActionClickListener;
import app.ui.listeners.MemoryCardTypeListener;

import xyz.calvevia.cturnip.R;

public class CreateMemoryCardActivity extends LocaleAwareActivity {
    public CreateMemoryCardBinding binding;
    public int pendingIndex;
    public RadioButton[] radioButtons;
    public int selectedIndex;

    /**
     * Both indices start at -1, meaning no type is chosen yet, which keeps the create button
     * disabled.
     */
    public CreateMemoryCardActivity() {
        this.selectedIndex = -1;
        this.pendingIndex = -1;
    }

    /**
     * Requires a non-negative selectedIndex and non-empty text. For example, index 2 with an empty
     * name leaves create disabled, while index 2 with "card.ps2" enables it.
     */
    public final void updateConfirmState() {
        boolean canCreate = false;
        if (selectedIndex >= 0 && !TextUtils.isEmpty(binding.name.getText().toString())) {
            canCreate = true;
        }
        binding.create.setEnabled(canCreate);
    }

    @Override
    public final void onBackPressed() {
        // The caller gets no new card.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Inflated without a parent; the view becomes the content view only after every required
        // child has been found.
        View inflate = getLayoutInflater().inflate(R.layout.activity_create_memory_card, null, false);
        // missingId tracks the ID of the current lookup, so the exception at the end names the view
        // that was missing.
        int missingId = R.id.create;
        // Each lookup runs only if the previous one found its view; the first null falls through
        // to the exception at the end.
        MaterialButton materialButton = (MaterialButton) util.ViewBinder.findChildViewById(inflate, R.id.create);
        if(materialButton != null) {
            missingId = R.id.mcFile16MB;
            RadioButton radioButton = (RadioButton) util.ViewBinder.findChildViewById(inflate, R.id.mcFile16MB);
            if(radioButton != null) {
                missingId = R.id.mcFile32MB;
                RadioButton radioButton2 = (RadioButton) util.ViewBinder.findChildViewById(inflate, R.id.mcFile32MB);
                if(radioButton2 != null) {
                    missingId = R.id.mcFile64MB;
                    RadioButton radioButton3 = (RadioButton) util.ViewBinder.findChildViewById(inflate, R.id.mcFile64MB);
                    if(radioButton3 != null) {
                        missingId = R.id.mcFile8MB;
                        RadioButton radioButton4 = (RadioButton) util.ViewBinder.findChildViewById(inflate, R.id.mcFile8MB);
                        if(radioButton4 != null) {
                            missingId = R.id.mcFolder;
                            RadioButton radioButton5 = (RadioButton) util.ViewBinder.findChildViewById(inflate, R.id.mcFolder);
                            if(radioButton5 != null) {
                                missingId = R.id.name;
                                EditText editText = (EditText) util.ViewBinder.findChildViewById(inflate, R.id.name);
                                if(editText != null) {
                                    // The binding is built only once all six views exist, so every
                                    // field of the binding holds a found view.
                                    this.binding = new CreateMemoryCardBinding((LinearLayout) inflate, materialButton, radioButton, radioButton2, radioButton3, radioButton4, radioButton5, editText);
                                    setContentView(inflate);
                                    androidx.appcompat.app.ActionBar ab = getSupportActionBar();
                                    if(ab != null) {
                                        ab.setDisplayHomeAsUpEnabled(true);
                                    }
                                    // Keeps the ".ps2" extension on the entered file name.
                                    this.binding.name.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                                        }

                                        @Override
                                        public void afterTextChanged(Editable editable) {
                                            String name = editable.toString();
                                            // Empty text is left alone, so clearing the field does
                                            // not put the extension back.
                                            if(name.length() > 0) {
                                                if(!name.endsWith(".ps2")) {
                                                    if(!name.equals(name + ".ps2")) {
                                                        // Typing "a" becomes "a.ps2". setText fires this
                                                        // watcher again, and that nested call takes the
                                                        // suffix branch below.
                                                        CreateMemoryCardActivity.this.binding.name.setText(name + ".ps2");
                                                    } else {
                                                        CreateMemoryCardActivity.this.binding.name.setSelection(name.length() - 4);
                                                    }
                                                } else {
                                                    // Places the cursor before the extension; for
                                                    // "a.ps2", the length of 5 minus 4 puts it right
                                                    // after "a".
                                                    CreateMemoryCardActivity.this.binding.name.setSelection(name.length() - 4);
                                                    // When the base name has been deleted and only the
                                                    // extension remains, the field is emptied, which in
                                                    // turn hits the empty-text case.
                                                    if(name.equals(".ps2")) {
                                                        CreateMemoryCardActivity.this.binding.name.setText("");
                                                    }
                                                }
                                            }
                                            // Runs after every edit, including the nested ones
                                            // caused by setText, so the button reflects the text
                                            // as it ends up.
                                            CreateMemoryCardActivity.this.updateConfirmState();
                                        }
                                    });
                                    // Listed from the smallest card file to the largest, with the
                                    // folder type last.
                                    this.radioButtons = new RadioButton[]{
                                            this.binding.mcFile8MB,
                                            this.binding.mcFile16MB,
                                            this.binding.mcFile32MB,
                                            this.binding.mcFile64MB,
                                            this.binding.mcFolder
                                    };
                                    // Each button gets its own MemoryCardTypeListener bound to
                                    // this activity.
                                    for(RadioButton button : this.radioButtons) {
                                        button.setOnCheckedChangeListener(new MemoryCardTypeListener(this));
                                    }
                                    this.binding.create.setOnClickListener(new ActionClickListener(this, 3));
                                    // With selectedIndex still at -1, this first call leaves
                                    // create disabled.
                                    updateConfirmState();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. missingId then holds that view's ID, so the
        // message gives its resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(missingId)));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up goes through onBackPressed, so it also sets the canceled result before finishing.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
