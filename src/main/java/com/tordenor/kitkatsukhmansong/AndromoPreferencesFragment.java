/*
 * Preference fragment whose one override, a(), has an empty body.
 */
package com.tordenor.kitkatsukhmansong;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat{

  @Override
  public final void a()
  {

  }
}
