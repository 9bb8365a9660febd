/*
 * Loads the file named by the "path" extra into an editor and keeps the text read at start as
 * originalText. Save writes the editor text as UTF-8, creating missing parent folders, and
 * finishes with RESULT_OK. Back closes with RESULT_CANCELED when the text is unchanged; otherwise
 * it asks before discarding.
 */
package xyz.calvevia.android;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.ui.listeners.ClickHandler;
import app.ui.listeners.DialogClickListener;
import app.ui.listeners.LocaleAwareActivity;
import xyz.calvevia.cturnip.R;

/**
 * Edits a text file given by the "path" extra. Saving writes it and finishes with RESULT_OK;
 * leaving with changes asks first, and closeEditor leaves without saving.
 */
public class FileEditorActivity extends LocaleAwareActivity {
    public String path;
    public String originalText = "";
    public EditText editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_editor);

        path = getIntent().getStringExtra("path");
        final String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.title)).setText(title != null ? title : path);
        editor = findViewById(R.id.editor);
        try {
            // A missing file is not an error: the editor starts empty and saving creates the file.
            // A read failure shows a toast and also leaves the text empty.
            if (path != null && new File(path).exists())
                originalText = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Toast.makeText(this, R.string.file_editor_failed_to_read, Toast.LENGTH_LONG).show();
        }
        editor.setText(originalText);
        findViewById(R.id.save).setOnClickListener(v -> saveAndClose());
    }

    public void saveAndClose() {
        try {
            final File file = new File(path);
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            // The whole file is replaced by the current editor text, not appended to.
            Files.write(file.toPath(), editor.getText().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // On failure the activity stays open and no result is set, so the user can try again
            // or leave.
            Toast.makeText(this, R.string.file_editor_failed_to_save, Toast.LENGTH_LONG).show();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    public void closeEditor() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Compared with the text first loaded, not with any later state, so typing a change and
        // then undoing it counts as unchanged.
        if (editor.getText().toString().equals(originalText)) {
            closeEditor();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.file_editor_discard_changes)
                .setPositiveButton(R.string.dialog_yes, new DialogClickListener(this, 4))
                .setNegativeButton(R.string.dialog_no, ClickHandler.CLICK_8)
                .create().show();
    }
}
