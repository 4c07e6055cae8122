/*
 * Theme modes; their ordinals match the theme toggle positions in PreferencesActivity.
 */
package sam.technology.dtuserapp;

enum ThemeMode {
    FollowSystem,
    Light,
    Dark
}
