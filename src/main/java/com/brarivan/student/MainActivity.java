/*
 * Hosts the Flutter app in a fragment-based activity and adds no behaviour of its own.
 */
package com.brarivan.student;

import io.flutter.embedding.android.FlutterFragmentActivity;

public class MainActivity extends FlutterFragmentActivity {
}
