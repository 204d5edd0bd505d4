/*
 * Gathers the helpers a taskbar service and its screens share around one Context. It provides unit
 * scaling that enlarges sizes by 1.2 on large screens, typed reads and writes of the default
 * SharedPreferences, and bitmap decoding with power-of-two downsampling. It also looks up package
 * icons and labels, sends intents to the taskbar service and other apps, and runs the show and
 * hide animations of the task menu. Many numeric settings are stored as strings, some as several
 * values joined by semicolons; the getPreferenceValue family parses them and falls back to a given
 * default. The animation method keeps menuIsHide and the image, mask and animator fields between
 * calls, so show and hide calls must alternate for its flag checks to let them run.
 */
package com.bravelia.feathertaskbarfree.classes;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravelia.feathertaskbarfree.FTaskbarService;
import com.bravelia.feathertaskbarfree.R;

import java.util.Map;

/**
 * Keeps the Context and its WindowManager, fetched once in the constructor. menuIsHide and the
 * animation fields are instance fields, so each Framework object tracks its own menu state.
 */
public class Framework {

    private Context context;
    private WindowManager windowManager;

    /**
     * Effect codes read from the menu_effect_in and menu_effect_out settings and matched in
     * doTaskmenuAnimation. Even codes show the menu and odd codes hide it.
     */
    public static class FrameworkAnimations{
        public static final int NONE_IN = 0;
        public static final int NONE_OUT = 1;
        public static final int FADE_IN = 2;
        public static final int FADE_OUT = 3;
        public static final int RIPPLE_IN = 4;
        public static final int RIPPLE_OUT = 5;
    }

    /**
     * True while the menu is hidden. Each show case runs only when it is true and each hide case
     * only when it is false. The fade and ripple cases flip it only in their end callbacks, while
     * the NONE cases flip it at once.
     */
    public boolean menuIsHide = true;

    public Framework(Context context){
        this.context = context;
        // Used by getScreenSize and getScreenOrientation to reach the default display.
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Converts dp to pixels using the display density, first multiplying the size by 1.2 on large
     * or bigger screens. For example, 10 dp at density 2.0 gives 20 px on a phone and 24 px on a
     * tablet. The int cast truncates any fraction.
     */
    public int dp(Integer dpsize){
        if (!isTablet()){
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpsize, context.getResources().getDisplayMetrics());
        }
        else{
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.2f * dpsize, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Scales a text size by the same 1.2 factor as dp but keeps its own units. On a tablet 15
     * becomes 18, and 13 becomes 15 because the cast drops the fraction of 15.6.
     */
    public int text(Integer dpsize){
        if (!isTablet()){
            return dpsize;
        }
        else{
            return (int) (1.2f * dpsize);
        }
    }

    /**
     * Masks out the size class and treats LARGE and every larger class as a tablet. This works
     * because the size constants grow with the screen, so XLARGE also passes.
     */
    public boolean isTablet(){
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Walks every stored entry to tell whether the key exists at all, whatever type its value has.
     * installShortcut uses this to seed a default only once. The loop stops at the first match.
     */
    public boolean getIfKeyExists(String key){
        SharedPreferences shPr = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String,?> keys = shPr.getAll();

        boolean keyExist = false;

        for(Map.Entry<String, ?> entry : keys.entrySet()){
            if (entry.getKey().equals(key)){
                keyExist = true;
                break;
            }
        }
        return keyExist;
    }

    public boolean getBooleanSetting(String key, boolean defvalue){
        SharedPreferences shPr = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean setting = shPr.getBoolean(key, defvalue);
        return setting;
    }

    /**
     * commit writes synchronously and returns only after the value is saved, so a read that
     * follows sees it.
     */
    public void setBooleanSetting(String key, boolean value){
        SharedPreferences shPr = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = shPr.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public int getIntegerSetting(String key, int defvalue){
        SharedPreferences shPr = PreferenceManager.getDefaultSharedPreferences(context);
        int setting = shPr.getInt(key, defvalue);
        return setting;
    }

    public void setIntegerSetting(String key, int value){
        SharedPreferences shPr = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = shPr.edit();
        edit.putInt(key, value);
        edit.commit();
    }


    public String getStringSetting(String key, String defvalue){
        SharedPreferences shPr = PreferenceManager.getDefaultSharedPreferences(context);
        String setting = shPr.getString(key, defvalue);
        return setting;
    }

    public void setStringSetting(String key, String value){
        SharedPreferences shPr = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = shPr.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Returns a stored value of any type as text through toString, or an empty string when the key
     * is missing. For example, a stored Boolean true comes back as "true".
     */
    public String getSettingValue(String key){
        SharedPreferences shPr = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> allEntries = shPr.getAll();
        String value = "";
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().equals(key)){
                value = entry.getValue().toString();
                break;
            }
        }
        return value;
    }


    /**
     * Reads a file path from a string setting and decodes that file downsampled toward the given
     * size. Height comes before width here but after it in decodeSampledBitmapFromFile, so the
     * arguments are passed in the decoder's order.
     */
    public Drawable getPreferenceDrawable(String key, int height, int width){
        String file = getStringSetting(key, "");
        Bitmap setbm = decodeSampledBitmapFromFile(file, width, height);
        Drawable d = new BitmapDrawable(context.getResources(), setbm);
        return d;
    }

    /**
     * Takes the entry at index value from a semicolon-separated string setting and converts it
     * from dp to pixels. A missing key, an index past the end or a non-number all land in the
     * catch and give dp(whenerror). With "4;8;12" and value 1, the result is dp(8).
     */
    public int getPreferenceValue(String key, int value, int whenerror){
        int result = 0;
        try{
            String[] resultarray = getStringSetting(key, "").split(";");
            result = dp(Integer.parseInt(resultarray[value])); //Value is taken as DP always.
        }
        catch (Exception e){
            result = dp(whenerror);
        }

        return result;
    }

    /**
     * Same lookup as getPreferenceValue, but the number is returned unscaled. With "10;20" and
     * value 1 the result is 20, and any failure returns whenerror as is.
     */
    public int getPreferenceValueWithoutDP(String key, int value, int whenerror){
        int result = 0;
        try{
            String[] resultarray = getStringSetting(key, "").split(";");
            result = Integer.parseInt(resultarray[value]); //Value is taken as not DP always (position etc...)
        }
        catch (Exception e){
            result = whenerror;
        }

        return result;
    }

    /**
     * Parses the whole string setting as one dp number. An empty or unparsable value throws
     * NumberFormatException and gives dp(whenerror).
     */
    public int getSinglePreferenceValue(String key, int whenerror){
        int result = 0;
        try{
            result = dp(Integer.parseInt(getStringSetting(key, ""))); //Value is taken as DP always.
        }
        catch (Exception e){
            result = dp(whenerror);
        }

        return result;
    }

    /**
     * Unscaled variant, used for durations and effect codes whose numbers must not change with
     * screen density.
     */
    public int getSinglePreferenceValueWithoutDP(String key, int whenerror){
        int result = 0;
        try{
            result = Integer.parseInt(getStringSetting(key, "")); //Value is taken as not DP always.
        }
        catch (Exception e){
            result = whenerror;
        }
        return result;
    }

    /**
     * Builds a selector whose states are matched in the order they were added, so pressed wins
     * over disabled. The empty state set, added last, matches everything else and serves as the
     * normal image. A resource id of zero skips the disabled or the normal state; the pressed
     * drawable is always added.
     */
    public StateListDrawable getBitmapState(int keynormal, int keypressed, int keydisabled) {
        StateListDrawable tempState = new StateListDrawable();
        tempState.addState(new int[] {android.R.attr.state_pressed}, context.getResources().getDrawable(keypressed));
        if (keydisabled != 0)
            tempState.addState(new int[] {-android.R.attr.state_enabled}, context.getResources().getDrawable(keydisabled));
        if (keynormal != 0)
            tempState.addState(new int[] {}, context.getResources().getDrawable(keynormal));
        return tempState;
    }

     public Drawable getLocalDrawable(String local, int height, int width) { //This method must be used in another thread to don't block the main thread.
         // Unlike getPreferenceDrawable, takes the path directly instead of reading it from a
         // setting, then decodes it downsampled toward width by height.
         String file = local;
         Bitmap setbm = decodeSampledBitmapFromFile(file, width, height);
         Drawable d = new BitmapDrawable(context.getResources(), setbm);
         return d;
     }

    /**
     * Returns null when the package is not installed, after printing the stack trace.
     */
    public Drawable getPackageDrawable(String packagename){
        Drawable result = null;
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(packagename);
            result = icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the app's display label, or an empty string when the package is not found.
     */
    public String getPackageLabel(String packagename){
        String temp = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packagename, 0);
            temp = ai.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Reads outWidth and outHeight, so the caller must first run a bounds-only decode. It doubles
     * the sample size while both halved dimensions, divided by it, stay above the request. The
     * result is the largest power of two that keeps the decoded image at least as big as
     * requested. Example: a 4000 by 3000 image with a 500 by 500 request passes at 1 and 2 but
     * stops at 4, because 1500/4 = 375, so it decodes to 1000 by 750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes. The first pass, with inJustDecodeBounds, only fills outWidth and
     * outHeight without allocating pixels. The flag must then be cleared, because a bounds-only
     * decode returns no bitmap.
     */
    public Bitmap decodeSampledBitmapFromFile(String file, int reqWidth, int reqHeight){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file,options);
    }

    /**
     * Same two-pass decode, but for a drawable resource id.
     */
    public Bitmap decodeSampledBitmapFromResource(int id, int reqWidth, int reqHeight){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), id, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), id, options);
    }

    /**
     * Cuts the largest centered square out of the bitmap, with a side equal to the shorter edge,
     * then scales it to width by height. For a 400 by 300 bitmap the square is 300, with its left
     * edge at 200 - 150 = 50 and its top at 0. Any exception, including one from a null input, is
     * caught and the method returns null.
     */
    public  Bitmap cropSquareBitmap(Bitmap in, int height, int width) {
        Bitmap result = null;
        try {
            int dstHeight = in.getHeight();
            int dstWidth = in.getWidth();
            int getstHeight = 0;
            if (dstHeight > dstWidth)
                getstHeight = dstWidth;
            else
                getstHeight = dstHeight;
            int gestPoint = (dstWidth / 2) - ((getstHeight) / 2);
            int gestPoint2 = (dstHeight/2) - ((getstHeight)/2);
            result = Bitmap.createScaledBitmap(Bitmap.createBitmap(in, gestPoint, gestPoint2, getstHeight, getstHeight), width, height, true);
        } catch (Exception e) {
        }
        return result;
    }

    /* Use a threaded call if you use getCompressedDrawable method. */
    public Drawable getCompressedDrawable(int id, int height, int width){
        // Decodes the resource downsampled toward the requested size on the calling thread.
        Bitmap setbm = decodeSampledBitmapFromResource(id, width, height);
        Drawable d = new BitmapDrawable(context.getResources(), setbm);
        return d;
    }

    /**
     * Starts the taskbar service once per action, in argument order. One intent is reused, and its
     * "A" extra is overwritten before each startService call.
     */
    public void sendActionToFTaskbarService(int... args){
        Intent i = new Intent(context, FTaskbarService.class);
        for (int action : args){
            i.putExtra("A", action);
            context.startService(i);
        }
    }

    /**
     * Starts the package's launch activity. SINGLE_TOP and REORDER_TO_FRONT bring an existing
     * instance forward instead of stacking a new one. When the package has no launch intent,
     * getLaunchIntentForPackage returns null and addFlags throws; the catch then shows a toast and
     * the method returns false.
     */
    public boolean openOrGoBackToPackage(String packagename){
        boolean ret = false;
        try{
            Intent i = context.getPackageManager().getLaunchIntentForPackage(packagename);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(i);
            ret = true;
        }
        catch (Exception e){
            Toast.makeText(context, context.getString(R.string.fail_to_start_app_toast), Toast.LENGTH_SHORT).show();
        }
        return ret;
    }

    public void openAlert(String msg){
        // Asks the service to hide the menu first, then builds an info dialog. Its single button
        // has no listener, so pressing it only closes the dialog.
        sendActionToFTaskbarService(FTaskbarService.HIDE_MENU);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.info_msg_title));
        alert.setMessage(msg);
        alert.setNeutralButton(context.getString(R.string.got_it), null);
        AlertDialog dialog = alert.create();
        // Shown from a service, so it needs a system window type
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        dialog.show();
    }

    /**
     * Asks the launcher for a home-screen shortcut to the package.
     */
    public void installShortcut(String packagename){
        // Seeds shortcut_alert to true the first time. The explanatory alert therefore appears
        // with the first shortcut only, and the flag is then cleared.
        if (!getIfKeyExists("shortcut_alert")) setBooleanSetting("shortcut_alert", true);
        if (getBooleanSetting("shortcut_alert", true)) {
            openAlert(context.getString(R.string.shortcut_msg_alert));
            setBooleanSetting("shortcut_alert", false);
        }
        // Builds the launcher's install-shortcut broadcast from the app's launch intent, label and
        // icon. The icon extra must be a Bitmap, so the icon drawable is cast to BitmapDrawable to
        // take its bitmap.
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, context.getPackageManager().getLaunchIntentForPackage(packagename));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getPackageLabel(packagename));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((BitmapDrawable) getPackageDrawable(packagename)).getBitmap());
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(addIntent);
    }

    /**
     * Fills a Point with the default display's width and height in pixels.
     */
    public Point getScreenSize(){
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Returns 1 when the display is taller than wide, 2 when wider than tall and 3 when square.
     * For example, a 1080 by 1920 display gives 1.
     */
    public int getScreenOrientation(){
        Display getOrient = windowManager.getDefaultDisplay();
        int result = 0;
        if(getOrient.getWidth()==getOrient.getHeight()){
            result = 3;
        }
        else{
            if(getOrient.getWidth() < getOrient.getHeight()){
                result = 1; //portrait;
            }else {
                result = 2; //horizontal
            }
        }
        return result;
    }

    /**
     * Averages red, green and blue separately over every pixel and ignores alpha, so the result is
     * the mean color, not the most frequent one. Integer division floors each mean; a 2 by 1
     * bitmap of pure red and pure blue gives (127, 0, 127).
     */
    public int getDominantColor(Bitmap bmp) {
        int R = 0;
        int G = 0;
        int B = 0;
        int total = 0;
        for (int x = 0; x < bmp.getWidth(); x++) {
            for (int y = 0; y < bmp.getHeight(); y++) {
                int C = bmp.getPixel(x, y);
                int r = (C >> 16) & 0xFF;
                int g = (C >> 8) & 0xFF;
                int b = C & 0xFF;
                R += r;
                G += g;
                B += b;
                total++;
            }
        }
        R /= total; G /= total; B /= total;
        return Color.rgb(R, G, B);
    }

    /**
     * Averages the three channels with equal weight and returns an opaque gray. For example,
     * 0xFF336699 gives (51 + 102 + 153) / 3 = 102, which is 0xFF666666.
     */
    public int getGrayScale (int color){
        int R = (color >> 16) & 0xFF;
        int G = (color >> 8) & 0xFF;
        int B = color & 0xFF;
        int m = (R + G + B)/3;
        return Color.rgb(m, m, m);
    }

    /**
     * Subtracts each channel from 255 and returns an opaque color, dropping the input's alpha. For
     * example, 0xFF102030 becomes 0xFFEFDFCF.
     */
    public int getNegativeColor (int color){
        int R = (color >> 16) & 0xFF;
        int G = (color >> 8) & 0xFF;
        int B = color & 0xFF;
        R = 255 - R;
        G = 255 - G;
        B = 255 - B;
        return Color.rgb(R, G, B);
    }

    /**
     * Renders the view into a new ARGB bitmap of the given size. The layout call reapplies the
     * view's current bounds before drawing, and anything outside width by height is clipped.
     */
    public  Bitmap getViewBitmap(View v, int height, int width) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        v.destroyDrawingCache();
        return b;
    }

    /**
     * Snapshot of the menu painted by the ripple effects. The show ripple takes it only when it is
     * null, while the hide ripple retakes it every time.
     */
    private Bitmap image;
    /**
     * Black circle on a transparent bitmap, used with DST_IN to keep only the part of image inside
     * the circle. Each ripple sets it to null when it ends.
     */
    private Bitmap mask;
    /**
     * The ripple animator that is running; its end callback clears it.
     */
    private ValueAnimator animator;

    /**
     * State 0 picks the effect from menu_effect_out and any other state picks it from
     * menu_effect_in; both default to the ripples. Fades animate back, the first child of
     * mainLayout. Ripples hide back and paint a masked snapshot as mainLayout's background, with a
     * circle that grows or shrinks each frame.
     */
    public void doTaskmenuAnimation(final View view, final WindowManager.LayoutParams params, int state){
        // Durations are milliseconds, so dp() does not scale them.
        final int duration_in = getSinglePreferenceValueWithoutDP("speed_menu_effect_in", 200);
        final int duration_out = getSinglePreferenceValueWithoutDP("speed_menu_effect_out", 200);
        // The view must contain a LinearLayout with id mainLayout whose first child is also a
        // LinearLayout, or these casts fail.
        final android.widget.LinearLayout mainLayout = (android.widget.LinearLayout) view.findViewById(R.id.mainLayout);
        final android.widget.LinearLayout back = (android.widget.LinearLayout) mainLayout.getChildAt(0);
        // Under DST_IN only the mask's alpha matters, so the black fill just makes the circle
        // opaque.
        final Paint maskpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskpaint.setColor(Color.BLACK);
        int animation = 0;
        if (state == 0) //out //hiding
            animation = getSinglePreferenceValueWithoutDP("menu_effect_out", FrameworkAnimations.RIPPLE_OUT);
        else //in //showing (default)
            animation = getSinglePreferenceValueWithoutDP("menu_effect_in", FrameworkAnimations.RIPPLE_IN);
        // Show codes act only while the menu is hidden and hide codes only while it is shown. An
        // out setting holding a show code therefore does nothing on a hide call.
        switch (animation) {
            case FrameworkAnimations.NONE_IN: //From hidding to show
                if (menuIsHide) {
                    view.setVisibility(View.VISIBLE);
                    menuIsHide = false;
                }
                break;

            case FrameworkAnimations.NONE_OUT: //From show to hiding
                if (!menuIsHide){
                    view.setVisibility(View.GONE);
                    menuIsHide = true;
                }
                break;

            case FrameworkAnimations.FADE_IN:
                if (menuIsHide) {
                    // The whole view becomes visible first, then only back fades in. menuIsHide
                    // turns false only when the fade ends.
                    view.setVisibility(View.VISIBLE);
                    Animation fadein = new AlphaAnimation(0, 1);
                    fadein.setAnimationListener(new Animation.AnimationListener(){

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            menuIsHide = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    fadein.setInterpolator(new AccelerateInterpolator());
                    fadein.setDuration(duration_in);
                    // Attaching the animation to back and starting it runs the fade on back's next
                    // draws.
                    back.setAnimation(fadein);
                    fadein.start();
                }
                break;

            case FrameworkAnimations.FADE_OUT:
                if (!menuIsHide){
                    Animation fadeout = new AlphaAnimation(1, 0);
                    fadeout.setAnimationListener(new Animation.AnimationListener(){

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The view is hidden only after the fade completes, so the fading
                            // content stays on screen during the run.
                            view.setVisibility(View.GONE);
                            menuIsHide = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    fadeout.setInterpolator(new AccelerateInterpolator());
                    fadeout.setDuration(duration_out);
                    back.setAnimation(fadeout);
                    fadeout.start();
                }
                break;

            case FrameworkAnimations.RIPPLE_IN:
                if (menuIsHide) {
                    // The snapshot is taken on the first show and reused afterwards unless a hide
                    // ripple has replaced it.
                    if (image == null) {
                        image = getViewBitmap(view, params.height, params.width);
                    }
                    // custom_color, which defaults to opaque gray 0xFF5C5C5C, becomes the solid
                    // background again when the ripple ends.
                    final int backup = getIntegerSetting("custom_color", 0xFF5C5C5C);
                    mask = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
                    view.setVisibility(View.VISIBLE);
                    back.setVisibility(View.GONE);  //Is used as view.setVisibility
                    // The radius runs up to the menu's diagonal, so a circle centered on any edge
                    // point covers the whole menu. For a 300 by 400 menu the radius reaches 500.
                    int maxsize = (int) Math.sqrt(Math.pow(params.height, 2) + Math.pow(params.width, 2));
                    animator = ValueAnimator.ofInt(0, maxsize);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Brings back the real content and the solid background and drops the
                            // mask, but keeps image cached for later shows.
                            back.setVisibility(View.VISIBLE);
                            mainLayout.setBackgroundColor(backup);
                            mask = null;
                            Framework.this.animator = null;
                            menuIsHide = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            // Each frame draws onto the same mask. Because the radius only grows,
                            // the circles drawn so far add up to just the current one.
                            if (image != null && mask != null) {
                                Canvas ripple = new Canvas(mask);
                                int x = 0, y = 0;
                                // The ripple starts on the taskbar's edge, an eighth of the way
                                // along it. Any other position value leaves the origin at (0, 0).
                                switch (getStringSetting("position_taskbar", "BOTTOM")) {
                                    case "TOP":
                                        x = params.width / 8;
                                        y = 0;
                                        break;
                                    case "BOTTOM":
                                        x = params.width / 8;
                                        y = params.height;
                                        break;
                                    case "LEFT":
                                        x = 0;
                                        y = params.height / 8;
                                        break;
                                    case "RIGHT":
                                        x = params.width;
                                        y = params.height / 8;
                                        break;
                                }
                                ripple.drawCircle(x, y, (Integer) valueAnimator.getAnimatedValue(), maskpaint);
                                // Draws image, then draws the mask with DST_IN, which keeps image
                                // pixels only where the mask is opaque. The menu therefore shows
                                // only inside the circle.
                                Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(result);
                                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                canvas.drawBitmap(image, 0, 0, null);
                                canvas.drawBitmap(mask, 0, 0, paint);
                                paint.setXfermode(null);
                                mainLayout.setBackgroundDrawable(new BitmapDrawable(context.getResources(), result));
                                // Forces the view to redraw with the new background on this frame.
                                view.invalidate();
                                view.requestLayout();
                            }
                        }
                    });
                    animator.setDuration(duration_in);
                    animator.start();
                }
                break;

            case FrameworkAnimations.RIPPLE_OUT:
                if (!menuIsHide) {
                    // Hiding always retakes the snapshot, so the shrinking ripple shows the menu
                    // as it looks now.
                    image = getViewBitmap(view, params.height, params.width);
                    final int backup = getIntegerSetting("custom_color", 0xFF5C5C5C);
                    mask = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
                    back.setVisibility(View.GONE); //Is used as view.setVisibility
                    int maxsize = (int) Math.sqrt(Math.pow(params.height, 2) + Math.pow(params.width, 2));
                    // The radius counts down from the diagonal to 0.
                    animator = ValueAnimator.ofInt(maxsize, 0);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Hides the view, then restores back and the solid background so the
                            // next show starts from the normal layout.
                            view.setVisibility(View.GONE);
                            back.setVisibility(View.VISIBLE);
                            mainLayout.setBackgroundColor(backup);
                            mask = null;
                            Framework.this.animator = null;
                            menuIsHide = true;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            if (image != null && mask != null) {
                                // The mask is recreated each frame because the radius shrinks.
                                // Drawing onto the old mask would keep the larger circles from
                                // earlier frames visible.
                                mask = null;
                                mask = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
                                Canvas ripple = new Canvas(mask);
                                int x = 0, y = 0;
                                switch (getStringSetting("position_taskbar", "BOTTOM")) {
                                    case "TOP":
                                        x = params.width / 8;
                                        y = 0;
                                        break;
                                    case "BOTTOM":
                                        x = params.width / 8;
                                        y = params.height;
                                        break;
                                    case "LEFT":
                                        x = 0;
                                        y = params.height / 8;
                                        break;
                                    case "RIGHT":
                                        x = params.width;
                                        y = params.height / 8;
                                        break;
                                }
                                ripple.drawCircle(x, y, (Integer) valueAnimator.getAnimatedValue(), maskpaint);
                                Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(result);
                                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                canvas.drawBitmap(image, 0, 0, null);
                                canvas.drawBitmap(mask, 0, 0, paint);
                                paint.setXfermode(null);
                                mainLayout.setBackgroundDrawable(new BitmapDrawable(context.getResources(), result));
                                view.invalidate();
                                view.requestLayout();
                            }
                        }
                    });
                    animator.setDuration(duration_out);
                    animator.start();
                }
                break;
        }
    }
}
