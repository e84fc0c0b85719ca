/*
 * Launches one screen through Host the way the launcher would, and runs it for runMillis
 * milliseconds (3000 by default). It then prints the action-bar title, each attached row with ">"
 * marking the bold current one, and the player fields. Last, it renders the decor view into
 * target/<screen>.png.
 */
package com.sylavia.songs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test (surefire leaves it out unless asked for): launches the screen named by
 * -Dscreen (Audio629633 by default) as the launcher does, lets it run a moment, prints what it
 * shows and draws its window to target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio629633");
		Host host = Host.launch(screen);
		// Long.getLong reads the system property and falls back to 3000 when it is absent or not a
		// number.
		host.run(Long.getLong("runMillis", 3000));
		Activity activity = host.activity();
		StringBuilder shown = new StringBuilder();
		shown.append("Bar:    ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		for (int i = 0; i < recycler.getChildCount(); i++) {
			View row = recycler.getChildAt(i);
			TextView title = row.findViewById(android.R.id.text1);
			TextView description = row.findViewById(android.R.id.text2);
			// Uses the same bold-title test as ScreenTest.currentRow to mark the current row.
			boolean current = title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
			shown.append(current ? "Row  > " : "Row    ").append(title.getText())
					.append(" | ").append(description.getText()).append('\n');
		}
		shown.append("Player: ").append(text(activity, R.id.track_title))
				.append("  ").append(text(activity, R.id.time_current))
				.append(" / ").append(text(activity, R.id.time_total)).append('\n');
		View window = activity.getWindow().getDecorView();
		// Native graphics mode is what gives the canvas real pixels; a window not yet laid out has
		// zero size, and createBitmap rejects that.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so it expects to run from the module root
		// where target exists.
		File png = new File("target", screen + ".png").getAbsoluteFile();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shown.append("Window: ").append(png).append('\n');
		System.out.print(shown);
		host.finish();
	}

	private static CharSequence text(Activity activity, int id) {
		TextView view = activity.findViewById(id);
		// A view that is missing gives empty text, so screens without these ids still print.
		return view != null ? view.getText() : "";
	}
}
