/*
 * Declares an empty abstract base class with no fields or methods.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public abstract class MovieRewardBaseD
{
}
