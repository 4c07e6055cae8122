/*
 * Language choices; PreferencesActivity maps toggle positions 0 and 1 to EN and BN.
 */
package sam.technology.dtuserapp;

enum Language {
    FollowSystem,
    EN,
    BN
}
