package me.jalnerel.jalnerel.layoutassistant;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int background_panel_edit_text = 2097217536;

        public static final int background_panel_type_stroke = 2097217537;

        public static final int img_exp_kit_canvas = 2097217538;

        public static final int img_exp_kit_elements = 2097217539;

        public static final int img_exp_kit_hexagon = 2097217540;

        public static final int img_exp_kit_light_panel = 2097217541;

        public static final int img_exp_kit_lines = 2097217542;

        public static final int img_exp_kit_mini_triangle = 2097217543;

        public static final int img_exp_kit_triangle = 2097217544;

        public static final int img_smarter_kit_canvas = 2097217545;

        public static final int img_smarter_kit_elements = 2097217546;

        public static final int img_smarter_kit_hexagon = 2097217547;

        public static final int img_smarter_kit_light_panel = 2097217548;

        public static final int img_smarter_kit_lines = 2097217549;

        public static final int img_smarter_kit_mini_triangle = 2097217550;

        public static final int img_smarter_kit_triangle = 2097217551;

        public static final int sceneform_hand_phone = 2097217552;

        public static final int sceneform_plane = 2097217553;

        private drawable() {
        }
    }

    public static final class id {
        public static final int __arcore_cancelButton = 2097283072;

        public static final int __arcore_continueButton = 2097283073;

        public static final int __arcore_messageText = 2097283074;

        public static final int addPanelButton = 2097283075;

        public static final int auroraView = 2097283076;

        public static final int backgroundPanelEditText = 2097283077;

        public static final int btn_go_to_shop = 2097283078;

        public static final int btn_select = 2097283079;

        public static final int changeLight = 2097283080;

        public static final int deletePanelsButton = 2097283081;

        public static final int edt_quantity = 2097283082;

        public static final int elementsView = 2097283083;

        public static final int fragmentContainer = 2097283084;

        public static final int guideOptionLayout = 2097283085;

        public static final int guideline = 2097283086;

        public static final int horizontalButton = 2097283087;

        public static final int img_product = 2097283088;

        public static final int linesView = 2097283089;

        public static final int linkerModeButton = 2097283090;

        public static final int livePreviewButton = 2097283091;

        public static final int lyt_txt_quantity = 2097283092;

        public static final int modeGuide = 2097283093;

        public static final int modeSelectionSubtitle = 2097283094;

        public static final int modeSelectionTitle = 2097283095;

        public static final int needInspiration = 2097283096;

        public static final int nextButton = 2097283097;

        public static final int nonTexturedWall = 2097283098;

        public static final int numberOfApexHexPanelsEditText = 2097283099;

        public static final int numberOfHexPanelsEditText = 2097283100;

        public static final int numberOfPanelsEditText = 2097283101;

        public static final int numberOfPanelsTextLayout = 2097283102;

        public static final int numberOfSmallTriPanelsEditText = 2097283103;

        public static final int numberOfTriPanelsEditText = 2097283104;

        public static final int planeModeButton = 2097283105;

        public static final int randomizeLayoutButton = 2097283106;

        public static final int recyclerView = 2097283107;

        public static final int recycler_view = 2097283108;

        public static final int removePanelButton = 2097283109;

        public static final int rootLayout = 2097283110;

        public static final int rotateLeftButton = 2097283111;

        public static final int rotateRightButton = 2097283112;

        public static final int sceneform_ar_scene_view = 2097283113;

        public static final int sceneform_fragment = 2097283114;

        public static final int sceneform_hand_image = 2097283115;

        public static final int sceneform_hand_layout = 2097283116;

        public static final int shareButton = 2097283117;

        public static final int shopButton = 2097283118;

        public static final int skipGuide = 2097283119;

        public static final int tapIcon = 2097283120;

        public static final int tapLayout = 2097283121;

        public static final int texturedWall = 2097283122;

        public static final int toggleGroupUlp = 2097283123;

        public static final int txt_body = 2097283124;

        public static final int txt_description = 2097283125;

        public static final int txt_product_kit_type = 2097283126;

        public static final int txt_product_name = 2097283127;

        public static final int txt_title = 2097283128;

        public static final int ulpView = 2097283129;

        public static final int verticalButton = 2097283130;

        public static final int view = 2097283131;

        private id() {
        }
    }

    public static final class layout {
        public static final int __arcore_education = 2097348608;

        public static final int activity_canvas_layout_creator = 2097348609;

        public static final int activity_sceneform_arcore = 2097348610;

        public static final int fragment_layout_creator = 2097348611;

        public static final int fragment_plane_detection_mode = 2097348612;

        public static final int fragment_product_cart = 2097348613;

        public static final int fragment_product_switcher = 2097348614;

        public static final int item_product = 2097348615;

        public static final int item_product_cart = 2097348616;

        public static final int sceneform_plane_discovery_layout = 2097348617;

        public static final int sceneform_ux_fragment_layout = 2097348618;

        private layout() {
        }
    }

    public static final class raw {
        public static final int keep_arcore = 2097414144;

        public static final int sceneform_camera_material = 2097414145;

        public static final int sceneform_default_light_probe = 2097414146;

        public static final int sceneform_face_mesh = 2097414147;

        public static final int sceneform_face_mesh_occluder = 2097414148;

        public static final int sceneform_footprint = 2097414149;

        public static final int sceneform_opaque_colored_material = 2097414150;

        public static final int sceneform_opaque_textured_material = 2097414151;

        public static final int sceneform_plane_material = 2097414152;

        public static final int sceneform_plane_shadow_material = 2097414153;

        public static final int sceneform_transparent_colored_material = 2097414154;

        public static final int sceneform_transparent_textured_material = 2097414155;

        public static final int sceneform_view_renderable = 2097414156;

        private raw() {
        }
    }

    public static final class string {
        public static final int __arcore_cancel = 2097479680;

        public static final int __arcore_continue = 2097479681;

        public static final int __arcore_install_app = 2097479682;

        public static final int __arcore_install_feature = 2097479683;

        public static final int __arcore_installing = 2097479684;

        public static final int lib_name = 2097479685;

        private string() {
        }
    }
}
