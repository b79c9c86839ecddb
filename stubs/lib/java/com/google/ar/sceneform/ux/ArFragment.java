// Stand-in for Sceneform UX (com.google.ar.sceneform.ux, not served by any registry): the default AR fragment.
package com.google.ar.sceneform.ux;

public class ArFragment extends BaseArFragment {
}
