package com.norroto.antivirus.booster.cleaner.activity;

/**
 * Adds nothing; all behaviour comes from LocaleBaseActivity.
 */
public class IllegalAccessActivity extends LocaleBaseActivity
{
}
