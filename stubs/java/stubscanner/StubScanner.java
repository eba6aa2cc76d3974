// Stand-in for a barcode scanner app, which reads the code with the camera, a device that can't be
// had here. It answers the app's scan intent ("pl.quanenex.uwielbiam.barcode"): the user types the
// code in place of the camera; confirming returns it as SCAN_RESULT with RESULT_OK, back returns
// RESULT_CANCELED.
package stubscanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class StubScanner extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText code = new EditText(this);
        code.setHint("Kod kreskowy");
        Button confirm = new Button(this);
        confirm.setText("OK");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", code.getText().toString()));
                finish();
            }
        });
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(code);
        form.addView(confirm);
        setContentView(form);
    }
}
