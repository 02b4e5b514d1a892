/**
 * Carries one string in a public field that any holder can read or replace.
 */
public final class TextHolder {
    
    public String text;
    
}
