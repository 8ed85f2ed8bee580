package com.obsavan.smartbibleNiv.activities;

/**
 * Opens an existing note: NewSmartNote already loads, edits and saves the note whose
 * "DateCreated" extra it is given.
 */
public class ActivityNote extends NewSmartNote {
}
