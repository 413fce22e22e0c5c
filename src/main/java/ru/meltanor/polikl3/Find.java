/*
 * Dialog activity that reads a search phrase, stores it in MeltaNor.findText, highlights every
 * match in MeltaNor's shared WebView and closes; Cansel and Find take a View so they can act as
 * click handlers.
 */
package ru.meltanor.polikl3;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Find extends Activity {
    Context appContext;
    Button btnRefresh;
    EditText input;
    private Context myContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.find_dialog);
        setTitle(getString(R.string.title_Find));

        input = findViewById(R.id.findText);
    }

    public void Cansel(View view) {
        finish();
    }

    public void Find(View view) {

        // Trimmed so spaces typed around the phrase do not become part of the match.
        String fndtext = input.getText().toString().trim();
        MeltaNor.findText  = fndtext;

        // Acts on the static WebView held by MeltaNor, which exists once that activity has run
        // initUI and from whose menu this dialog is opened.
        MeltaNor.ReadBrowser.findAll(fndtext);

        finish();
    }

}
