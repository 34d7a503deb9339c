// Stand-in for the showcase library's DismissType (not served by Maven Central): where a touch closes the guide.
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum DismissType {
    outside, anywhere, targetView
}
