/*
 * Builds a shareable picture of Bible verses passed in through the launching intent. The verses
 * appear in a text view inside a colored layout, and the user can change the background color,
 * font, text size and bold/italic/underline before tapping share. The style buttons rebuild the
 * text from the stored plain verses through styledVerses, while font, size and color changes act
 * directly on the views. Sharing captures the layout as a PNG in MediaStore and sends its URI with
 * ACTION_SEND. On Android 6 and newer, sharing first goes through checkStoragePermission and, if a
 * request is needed, resumes in onRequestPermissionsResult.
 */
package com.obsavan.smartbibleNiv.others;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.obsavan.smartbibleNiv.R;

import java.io.OutputStream;

public class ShareImage extends AppCompatActivity {

    /**
     * The layout that the color buttons recolor and that shareAsImage captures as the shared
     * image.
     */
    private LinearLayout shareLayout;
    TextView verseText;
    /**
     * The three style flags start off and change only through the style buttons; styledVerses
     * reads all three on each rebuild.
     */
    private boolean isBold = false;
    private boolean isItalic = false;
    private boolean isUnderlined = false;
    /**
     * Plain trimmed verse text that is never changed after onCreate, so each restyle starts from
     * it and markup never piles up across toggles.
     */
    String verses = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_image);

        shareLayout = findViewById(R.id.jk);
        verseText = findViewById(R.id.txtsharevs);


        Button shareButton = findViewById(R.id.share_btn_);
        shareButton.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // (this version is for android 6 or newer. It is needed to explicitly ask permission)
                checkStoragePermission();
            } else {
                shareAsImage();
            }
        });

        // Get The Verses for sharing
        verses = getIntent().getStringExtra("Verses").trim();
        // verses comes from the "Verses" extra read just above, and trim is called on it directly,
        // so the launching intent must carry that extra or onCreate throws a NullPointerException.
        verseText.setText(verses);

        // 18 matches the seek bar's starting progress set in setupSeekBar, so the slider and the
        // text agree before the first drag; the value is in scaled pixels.
        verseText.setTextSize(18);

        // setupSeekBar also paints the initial color2 background of the captured layout, which the
        // cl2 button later reapplies.
        setupSeekBar();
        setupColorButtons();
        setupFontButtons();
        setupStyleButtons();
    }

    /**
     * Each button swaps only the typeface; size, style spans and background stay as they are, and
     * the style buttons' setText calls leave the typeface in place.
     */
    private void setupFontButtons() {
        findViewById(R.id.deff).setOnClickListener(v -> {
            // set default font
            Typeface type = ResourcesCompat.getFont(ShareImage.this, R.font.couregette_reg);
            verseText.setTypeface(type);
        });

        findViewById(R.id.fonta).setOnClickListener(v -> {
            // set font Delius
            Typeface type = ResourcesCompat.getFont(ShareImage.this, R.font.delius_reg);
            verseText.setTypeface(type);
        });

        findViewById(R.id.fontb).setOnClickListener(v -> {
            // set font Open Sans
            Typeface type = ResourcesCompat.getFont(ShareImage.this, R.font.opensans_reg);
            verseText.setTypeface(type);
        });
        findViewById(R.id.fontc).setOnClickListener(v -> {
            // set font Nunito
            Typeface type = ResourcesCompat.getFont(ShareImage.this, R.font.nunito_reg);
            verseText.setTypeface(type);
        });
    }

    /**
     * The three style flags are independent; each button toggles its own flag and rebuilds the
     * text from the plain verses with every style still on.
     */
    private void setupStyleButtons() {
        findViewById(R.id.action_bold).setOnClickListener(v -> {
            isBold = !isBold;
            verseText.setText(styledVerses());
        });

        findViewById(R.id.action_italic).setOnClickListener(v -> {
            isItalic = !isItalic;
            verseText.setText(styledVerses());
        });

        findViewById(R.id.action_underline).setOnClickListener(v -> {
            isUnderlined = !isUnderlined;
            verseText.setText(styledVerses());
        });
    }

    /**
     * Wraps the verses in HTML tags from the innermost bold outward, so with bold and underline on
     * the string becomes <u><b>verses</b></u>, which Html.fromHtml turns into styled spans. With
     * every flag off, the plain string is returned without going through the HTML parser; when any
     * flag is on, the verse text itself is also parsed as HTML.
     */
    private CharSequence styledVerses() {
        if (!isBold && !isItalic && !isUnderlined) {
            return verses;
        }
        String html = verses;
        if (isBold) {
            html = "<b>" + html + "</b>";
        }
        if (isItalic) {
            html = "<i>" + html + "</i>";
        }
        if (isUnderlined) {
            html = "<u>" + html + "</u>";
        }
        return Html.fromHtml(html);
    }

    /**
     * The slider runs from 0 to 40 and starts at 18 to match the initial text size. The new size
     * is applied only when the finger is lifted: dragging to 24 and releasing calls
     * setFontSize(24), and releasing at 0 sets a zero text size.
     */
    private void setupSeekBar() {
        SeekBar seekBar;
        seekBar = findViewById(R.id.descreteseek);

        seekBar.setMax(40);
        seekBar.setProgress(18);
        shareLayout.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.color2));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
                // progress changing (from user or system)
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
                // changing after touch down (user starts)
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                // changing after touch up (user ends)
                setFontSize(seek.getProgress());
            }
        });
    }

    /**
     * Each button sets one fixed color resource on the captured layout; the last tap wins and
     * nothing else on screen changes.
     */
    private void setupColorButtons() {

        findViewById(R.id.cl6).setOnClickListener(v -> {
            shareLayout.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.color6));
        });

        findViewById(R.id.cl2).setOnClickListener(v -> {
            shareLayout.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.color2));
        });

        findViewById(R.id.cl8).setOnClickListener(v -> {
            shareLayout.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.color8));
        });

        findViewById(R.id.cl4).setOnClickListener(v -> {
            shareLayout.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.color4));
        });

        findViewById(R.id.cl9).setOnClickListener(v -> {
            shareLayout.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.color9));
        });
    }

    /**
     * Turns the visible layout into a PNG and hands it to a share chooser. The drawing cache is
     * built and copied into a Bitmap, then written through a new MediaStore image entry and sent
     * as EXTRA_STREAM. Every call inserts another MediaStore row titled "title".
     */
    private void shareAsImage() {
        try {
            LinearLayout layout = findViewById(R.id.jk);
            layout.setDrawingCacheEnabled(true);
            layout.buildDrawingCache(true);
            // The bitmap is taken from the cache built just above, so the image shows the layout
            // as it looks at the moment of the tap.
            Bitmap bitmap = Bitmap.createBitmap(layout.getDrawingCache());

            final Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "title");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // insert returns the content URI that both receives the PNG bytes and is passed to the
            // receiving app.
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream outstream;
            outstream = getContentResolver().openOutputStream(uri);
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
            outstream.close();

            share.putExtra(Intent.EXTRA_STREAM, uri);
            // startActivity returns right away, so the PNG is written and the stream closed before
            // the chooser opens.
            startActivity(Intent.createChooser(share, "Share Verse"));

            // Disabling and destroying the cache after the chooser starts frees the captured
            // drawing.
            layout.setDrawingCacheEnabled(false);
            layout.destroyDrawingCache();
        } catch (Exception e) {
            // Any failure (null URI, stream or capture) is told to the user, and the cache is
            // released.
            System.err.println(e.toString());
            findViewById(R.id.jk).setDrawingCacheEnabled(false);
            Toast.makeText(this, "Cannot share Image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called with the slider's value on release; TextView.setTextSize(float) interprets it as
     * scaled pixels.
     */
    private void setFontSize(int fontSize) {
        verseText.setTextSize(fontSize);
    }

    /**
     * Shares immediately when WRITE_EXTERNAL_STORAGE is already granted. Otherwise both branches
     * request it with code 100, and the share continues in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //this will request for permission when user has not granted permission for the app
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //this will request for permission when user has not granted permission for the app
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            } else {
                //this will request for permission when user has not granted permission for the app
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            }
        } else {
            shareAsImage();
        }
    }

    /**
     * The requests in this class use code 100, which shares when the first result is granted and
     * shows a toast otherwise. Codes other than 100 and 101 are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // An empty result array, as when the request is cancelled, counts as a denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Cannot share Image: Please Allow permission", Toast.LENGTH_SHORT).show();
                }
                // falls through to the common handling below
            }

            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareAsImage();

                } else {
                    Toast.makeText(this, "Cannot share Image: Please Allow permission", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

}
