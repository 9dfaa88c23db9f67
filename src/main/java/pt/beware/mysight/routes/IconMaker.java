/*
 * Subclasses BaseIconMaker with a private constructor, so it cannot be instantiated.
 */
package pt.beware.mysight.routes;

public class IconMaker extends BaseIconMaker {

  private IconMaker(){}

}
