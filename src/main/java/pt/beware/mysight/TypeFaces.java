/*
 * Enumerates eighteen Omnes font styles, from Hairline to Black with italic variants, plus a plain
 * Omnes constant; only the names are declared here.
 */
package pt.beware.mysight;

public enum TypeFaces {
    OmnesBlack ,
    OmnesBlackItalic,
    OmnesBold,
    OmnesBoldItalic,
    OmnesExtraLight,
    OmnesExtraLightItalic,
    OmnesHairline,
    OmnesHairlineItalic,
    OmnesLight ,
    OmnesLightItalic,
    OmnesMedium,
    OmnesMediumItalic,
    OmnesRegularItalic,
    OmnesSemibold,
    OmnesSemiboldItalic,
    OmnesThin,
    OmnesThinItalic,
    Omnes
}
