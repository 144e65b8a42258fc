package app.rules;

/**
 * Types of list.
 */
public enum ListType {
  /**
   * Unknown text parses to None, and None formats back as "None".
   */
  None, ProgramWhite, ProgramBlack, UrlWhite, UrlBlack, UrlWithoutFilter, ProtectedFolder
}
