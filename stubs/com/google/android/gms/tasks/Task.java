// Stand-in for Google Play services' Task: here every call it stands for has already completed
// when it returns.
package com.google.android.gms.tasks;

public class Task<TResult> {
}
