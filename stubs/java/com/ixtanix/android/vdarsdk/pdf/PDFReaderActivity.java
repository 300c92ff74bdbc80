// Stand-in for the AR SDK's PDFReaderActivity (its closed native engine is not here): hands the Intent's PDF on to the platform's viewer.
package com.ixtanix.android.vdarsdk.pdf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PDFReaderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(getIntent().getData(), "application/pdf");
        if (view.resolveActivity(getPackageManager()) != null) startActivity(view);
        finish();
    }
}
