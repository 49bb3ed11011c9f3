/*
 * Runs a two-tab Swing window for enrolling and then verifying a digital signature certificate
 * held on a USB token, with a server reached through ApiService. In both tabs, step 1 sends a user
 * ID and password to verifyUser. Only a successful answer stores the user ID and reveals step 2,
 * and every new step 1 attempt first clears that tab's stored state. The enroll tab reads the
 * certificate through TokenService, shows a text preview and, after a confirmation dialog, submits
 * it with enrollDsc. The verify tab reads the certificate and calls verifyDsc in one background
 * task, then shows a green or red result card. Certificate reads and server calls run in
 * SwingWorker.doInBackground, and every widget update happens in done() or in listeners on the
 * event thread.
 */
package com.teltarex.dsc;

import com.teltarex.dsc.model.CertificateParseResult;
import com.teltarex.dsc.service.ApiService;
import com.teltarex.dsc.service.CertificateParserService;
import com.teltarex.dsc.service.TokenService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * DSC Authentication GUI — Blue & White theme.
 *
 * Tab 1 — Enroll DSC:
 *   Step 1 → verify User ID + Password
 *   Step 2 → insert USB token → Read Certificate from Token button
 *   Step 3 → preview → Submit Enrollment Request
 *
 * Tab 2 — Verify DSC:
 *   Step 1 → verify User ID + Password
 *   Step 2 → Read Token & Verify DSC button → visual result card
 */
public class DscApplication extends JFrame {

    // ── Palette ────────────────────────────────────────────────────────────
    private static final Color C_HEADER   = new Color(17,  50, 130);
    /**
     * Base colour for action buttons. btn() brightens it on rollover and darkens it on press.
     */
    private static final Color C_PRIMARY  = new Color(26,  86, 219);
    private static final Color C_SUCCESS  = new Color(4,  108,  78);
    private static final Color C_DANGER   = new Color(185, 28,  28);
    private static final Color C_BG       = new Color(235, 238, 245);
    private static final Color C_CARD     = Color.WHITE;
    private static final Color C_BORDER   = new Color(200, 208, 220);
    private static final Color C_MUTED    = new Color(100, 110, 130);
    private static final Color C_INPUT_BG = new Color(250, 251, 253);
    /**
     * Light green and red tints that showVerifyResult uses to fill the whole result card and its
     * details area, depending on the outcome.
     */
    private static final Color C_GRN_BG   = new Color(209, 250, 229);
    private static final Color C_RED_BG   = new Color(254, 226, 226);

    // ── Fonts ──────────────────────────────────────────────────────────────
    private static final Font F_HEADER = new Font("Segoe UI", Font.BOLD, 17);
    private static final Font F_TITLE  = new Font("Segoe UI", Font.BOLD, 14);
    private static final Font F_LABEL  = new Font("Segoe UI", Font.BOLD, 12);
    private static final Font F_BODY   = new Font("Segoe UI", Font.PLAIN, 12);
    private static final Font F_SMALL  = new Font("Segoe UI", Font.PLAIN, 11);
    private static final Font F_MONO   = new Font("Consolas", Font.PLAIN, 11);
    private static final Font F_BIG    = new Font("Segoe UI", Font.BOLD, 20);
    /**
     * Large font for the single emoji glyph shown at the top of the verify result card.
     */
    private static final Font F_ICON   = new Font("Segoe UI Emoji", Font.PLAIN, 52);

    /**
     * Date-time format used for the preview's validity dates and the verification timestamp.
     * DATE_FMT gives the shorter date shown in the enrollment confirmation dialog.
     */
    private static final SimpleDateFormat DTIME_FMT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private static final SimpleDateFormat DATE_FMT  = new SimpleDateFormat("dd-MM-yyyy");

    // ── Services ───────────────────────────────────────────────────────────
    private final TokenService             tokenService = new TokenService();
    private final CertificateParserService parserSvc    = new CertificateParserService();
    /**
     * Server client used for the identity check, enrollment submission and DSC verification.
     */
    private final ApiService               api          = new ApiService();

    // ── Enroll tab widgets ─────────────────────────────────────────────────
    private JTextField     enUserIdField;
    private JPasswordField enPasswordField;
    private JButton        enVerifyUserBtn;
    /**
     * Holds the step 2 card and also the nested preview panel, so hiding this panel hides step 3
     * as well.
     */
    private JPanel         enStep2Panel;
    private JLabel         enTokenDot;
    private JLabel         enTokenText;
    private JButton        enReadTokenBtn;
    /**
     * Step 3 container, nested inside enStep2Panel. It becomes visible only after a certificate
     * has been read successfully.
     */
    private JPanel         enPreviewPanel;
    private JTextArea      enPreviewArea;
    private JButton        enEnrollBtn;
    private JLabel         enStatusLabel;

    // ── Enroll state ───────────────────────────────────────────────────────
    private CertificateParseResult enPendingCert;
    /**
     * These two fields, together with enPendingCert, are the enroll tab's progress. doEnroll
     * refuses to submit unless both are non-null, and doEnrollVerifyUser resets both before each
     * new identity check.
     */
    private String enVerifiedUserId;

    // ── Verify tab widgets ─────────────────────────────────────────────────
    private JTextField     veUserIdField;
    private JPasswordField vePasswordField;
    private JButton        veVerifyUserBtn;
    /**
     * Wraps the step 2 card and the result card. It stays hidden until doVerifyStep1 succeeds.
     */
    private JPanel         veStep2Panel;
    private JLabel         veTokenDot;
    private JLabel         veTokenText;
    private JButton        veReadTokenBtn;
    private JLabel         veStatusLabel;

    // Verify result card
    private JPanel         veResultCard;
    /**
     * Icon, title and details of the result card. Only showVerifyResult writes to them.
     */
    private JLabel         veIconLabel;
    private JLabel         veTitleLabel;
    private JTextArea      veDetailsArea;

    // ── Verify state ───────────────────────────────────────────────────────
    private String veVerifiedUserId;

    // =======================================================================
    public DscApplication() {
        // The window is built from main's invokeLater callback, so the whole construction runs on
        // the event thread.
        super("DSC Authentication — NWP");
        // Closing is handled by the window listener below.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // dispose() releases the window, and System.exit(0) then ends the process even if a
        // SwingWorker is still waiting on the token or the server.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dispose();
                System.exit(0);
            }
        });
        setSize(800, 640);
        setMinimumSize(new Dimension(700, 560));
        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
        // The icon is drawn in code by makeIcon, so no image resource is needed.
        setIconImage(makeIcon());
        buildUI();
    }

    // =======================================================================
    //  BUILD UI
    // =======================================================================
    private void buildUI() {
        // Header goes NORTH and the tab pane CENTER, so the tabs take all remaining space when the
        // window is resized.
        setLayout(new BorderLayout());

        // ── Header bar ───────────────────────────────────────────────────
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(C_HEADER);
        header.setBorder(new EmptyBorder(13, 22, 13, 22));
        JLabel title = new JLabel("  DSC Authentication System");
        title.setFont(F_HEADER);
        title.setForeground(Color.WHITE);
        JLabel sub = new JLabel("Northwind Water Programme  ");
        sub.setFont(F_SMALL);
        sub.setForeground(new Color(160, 185, 255));
        header.add(title, BorderLayout.WEST);
        header.add(sub,   BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        // ── Tabs ─────────────────────────────────────────────────────────
        JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
        tabs.setFont(new Font("Segoe UI", Font.BOLD, 13));
        tabs.setBackground(C_BG);
        // Tabs are added before the change listener is attached, so selecting the first tab during
        // construction triggers no token check.
        tabs.addTab("   Enroll DSC   ",  buildEnrollTab());
        tabs.addTab("   Verify DSC   ",  buildVerifyTab());
        // Each tab switch starts a new background token check for the tab just shown. Index 0 is
        // Enroll and index 1 is Verify, matching the addTab order above.
        tabs.addChangeListener(e -> {
            int idx = ((JTabbedPane) e.getSource()).getSelectedIndex();
            if (idx == 0) refreshTokenDot(true);
            if (idx == 1) refreshTokenDot(false);
        });
        add(tabs, BorderLayout.CENTER);
    }

    // =======================================================================
    //  TAB 1 — ENROLL DSC
    // =======================================================================
    private JPanel buildEnrollTab() {
        // All cards are stacked vertically in this BoxLayout panel, which scrollWrap places inside
        // a vertical scroll pane at the end.
        JPanel outer = scrollable();

        // Section heading
        outer.add(sectionHeader("Certificate Enrollment",
            "Step 1: verify your identity. Step 2: read certificate from your USB token."));
        outer.add(vgap(12));

        // ── Card 1: User Verification ────────────────────────────────────
        JPanel c1 = card();
        c1.add(boldLabel("Step 1 — Verify Your Identity"));
        c1.add(vgap(10));
        // The field is assigned inside the call so the same instance is both laid out and kept for
        // later reads.
        c1.add(fieldRow("User ID:", enUserIdField   = styledField(22)));
        c1.add(vgap(4));
        c1.add(fieldRow("Password:", enPasswordField = passField(22)));
        c1.add(vgap(12));

        enVerifyUserBtn = btn("Verify Identity", C_PRIMARY);
        enVerifyUserBtn.addActionListener(e -> doEnrollVerifyUser());
        // Pressing Enter in the password field fires an ActionEvent, so it runs the same check as
        // the button.
        enPasswordField.addActionListener(e -> doEnrollVerifyUser());
        c1.add(flowLeft(enVerifyUserBtn));
        outer.add(c1);

        // ── Step 2 panel (hidden until Step 1 passes) ───────────────────
        outer.add(vgap(12));
        // Everything added to enStep2Panel below stays invisible until step 1 passes. The panel is
        // hidden at the end of this block.
        enStep2Panel = transparentBox();

        JPanel c2 = card();
        c2.add(boldLabel("Step 2 — Read Certificate from USB Token"));
        c2.add(vgap(8));

        // Token status row
        JPanel tokenRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        tokenRow.setOpaque(false);
        enTokenDot  = statusDot();
        enTokenText = new JLabel("Checking USB token…");
        enTokenText.setFont(F_BODY);
        JButton refreshBtn = tinyBtn("↻ Refresh");
        // Re-checks token presence for the enroll tab's dot only. The verify tab's dot is left
        // alone.
        refreshBtn.addActionListener(e -> refreshTokenDot(true));
        tokenRow.add(enTokenDot);
        tokenRow.add(enTokenText);
        tokenRow.add(Box.createHorizontalStrut(6));
        tokenRow.add(refreshBtn);
        c2.add(tokenRow);
        c2.add(vgap(10));

        enReadTokenBtn = btn("🔑  Read Certificate from Token", C_PRIMARY);
        enReadTokenBtn.addActionListener(e -> doEnrollReadToken());
        c2.add(flowLeft(enReadTokenBtn));
        c2.add(vgap(6));
        c2.add(mutedLbl("  Windows will prompt for your token PIN when reading the certificate."));

        enStep2Panel.add(c2);
        enStep2Panel.add(vgap(10));

        enPreviewPanel = transparentBox();
        JPanel c3 = card();
        c3.add(boldLabel("Step 3 — Certificate Preview"));
        c3.add(vgap(8));
        // Read-only monospaced area, so the colon-aligned columns produced by formatPreview line
        // up.
        enPreviewArea = new JTextArea(8, 60);
        enPreviewArea.setFont(F_MONO);
        enPreviewArea.setEditable(false);
        enPreviewArea.setBackground(new Color(246, 248, 252));
        enPreviewArea.setBorder(new EmptyBorder(8, 10, 8, 10));
        JScrollPane prevScroll = new JScrollPane(enPreviewArea);
        prevScroll.setBorder(BorderFactory.createLineBorder(C_BORDER));
        // The maximum height stops BoxLayout from stretching the preview past 200 pixels when the
        // window is tall.
        prevScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
        c3.add(prevScroll);
        c3.add(vgap(12));

        enEnrollBtn = btn("✔  Submit Enrollment Request", C_SUCCESS);
        // Starts disabled. doEnrollReadToken enables it only after a successful read.
        enEnrollBtn.setEnabled(false);
        enEnrollBtn.addActionListener(e -> doEnroll());
        c3.add(flowLeft(enEnrollBtn));
        enPreviewPanel.add(c3);
        enPreviewPanel.setVisible(false);
        enStep2Panel.add(enPreviewPanel);
        enStep2Panel.setVisible(false);
        outer.add(enStep2Panel);

        outer.add(vgap(8));
        // The single space keeps the label at one line of height, so the layout does not jump when
        // the first message appears.
        enStatusLabel = new JLabel(" ");
        enStatusLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
        enStatusLabel.setAlignmentX(LEFT_ALIGNMENT);
        enStatusLabel.setBorder(new EmptyBorder(0, 4, 0, 0));
        outer.add(enStatusLabel);

        return scrollWrap(outer);
    }

    // =======================================================================
    //  TAB 2 — VERIFY DSC
    // =======================================================================
    private JPanel buildVerifyTab() {
        JPanel outer = scrollable();

        outer.add(sectionHeader("DSC Identity Verification",
            "Step 1: verify your identity with password. Step 2: verify DSC certificate from USB token."));
        outer.add(vgap(12));

        // Token status card
        JPanel tokenCard = card();
        tokenCard.add(boldLabel("USB Token Status"));
        tokenCard.add(vgap(6));
        // Status row for the verify tab's dot and text. The same two labels are added again into
        // step 2 below, and a Swing component can have only one parent.
        JPanel tokenRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        tokenRow.setOpaque(false);
        veTokenDot  = statusDot();
        veTokenText = new JLabel("Checking…");
        veTokenText.setFont(F_BODY);
        JButton refreshBtn = tinyBtn("↻ Refresh");
        refreshBtn.addActionListener(e -> refreshTokenDot(false));
        tokenRow.add(veTokenDot);
        tokenRow.add(veTokenText);
        tokenRow.add(Box.createHorizontalStrut(6));
        tokenRow.add(refreshBtn);
        tokenCard.add(tokenRow);
        outer.add(tokenCard);

        outer.add(vgap(12));

        // ── Card 1: User Verification ────────────────────────────────────
        JPanel c1 = card();
        c1.add(boldLabel("Step 1 — Verify Your Identity"));
        c1.add(vgap(10));
        c1.add(fieldRow("User ID:", veUserIdField   = styledField(22)));
        c1.add(vgap(4));
        c1.add(fieldRow("Password:", vePasswordField = passField(22)));
        c1.add(vgap(12));

        veVerifyUserBtn = btn("Verify Identity", C_PRIMARY);
        veVerifyUserBtn.addActionListener(e -> doVerifyStep1());
        vePasswordField.addActionListener(e -> doVerifyStep1());
        c1.add(flowLeft(veVerifyUserBtn));
        outer.add(c1);

        // ── Step 2: token + result card (hidden until Step 1 passes) ────
        outer.add(vgap(12));
        // Like the enroll tab, step 2 and its result card stay hidden until doVerifyStep1
        // succeeds.
        veStep2Panel = transparentBox();

        JPanel c2 = card();
        c2.add(boldLabel("Step 2 — Read DSC from USB Token"));
        c2.add(vgap(8));

        // Token dot shown inside step 2
        JPanel tokenRow2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        tokenRow2.setOpaque(false);
        // Moves the shared token dot and text into this row
        tokenRow2.add(veTokenDot);
        tokenRow2.add(veTokenText);
        c2.add(tokenRow2);
        c2.add(vgap(10));

        veReadTokenBtn = btn("🔑  Read Token & Verify DSC", C_PRIMARY);
        veReadTokenBtn.addActionListener(e -> doVerifyStep2());
        c2.add(flowLeft(veReadTokenBtn));
        c2.add(vgap(6));
        c2.add(mutedLbl("  Windows will prompt for your token PIN. Certificate details are sent to the server for verification."));
        veStep2Panel.add(c2);
        veStep2Panel.add(vgap(12));

        // Result card
        veResultCard = new JPanel();
        // Vertical box so the icon, title and details stack centred inside the card.
        veResultCard.setLayout(new BoxLayout(veResultCard, BoxLayout.Y_AXIS));
        veResultCard.setBackground(C_CARD);
        veResultCard.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(C_BORDER),
            new EmptyBorder(18, 22, 18, 22)));
        // Caps the card's height so BoxLayout does not give it all the spare vertical space.
        veResultCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, 340));
        veResultCard.setAlignmentX(LEFT_ALIGNMENT);
        // Hidden until showVerifyResult fills it in.
        veResultCard.setVisible(false);

        veIconLabel = new JLabel("", SwingConstants.CENTER);
        veIconLabel.setFont(F_ICON);
        veIconLabel.setAlignmentX(CENTER_ALIGNMENT);

        veTitleLabel = new JLabel("", SwingConstants.CENTER);
        veTitleLabel.setFont(F_BIG);
        veTitleLabel.setAlignmentX(CENTER_ALIGNMENT);

        // Details area whose text and background colour showVerifyResult replaces on every result.
        veDetailsArea = new JTextArea(6, 54);
        veDetailsArea.setFont(F_MONO);
        veDetailsArea.setEditable(false);
        veDetailsArea.setBorder(new EmptyBorder(8, 12, 8, 12));

        veResultCard.add(veIconLabel);
        veResultCard.add(vgap(6));
        veResultCard.add(veTitleLabel);
        veResultCard.add(vgap(12));
        JScrollPane detScroll = new JScrollPane(veDetailsArea);
        detScroll.setAlignmentX(CENTER_ALIGNMENT);
        veResultCard.add(detScroll);

        veStep2Panel.add(veResultCard);
        veStep2Panel.setVisible(false);
        outer.add(veStep2Panel);

        outer.add(vgap(8));
        veStatusLabel = new JLabel(" ");
        veStatusLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
        veStatusLabel.setAlignmentX(LEFT_ALIGNMENT);
        veStatusLabel.setBorder(new EmptyBorder(0, 4, 0, 0));
        outer.add(veStatusLabel);

        // Starts the first presence check for the verify tab's dot while the window is being
        // built. The enroll tab's dot keeps its "Checking" text until step 1 passes, Refresh is
        // clicked or its tab is selected.
        refreshTokenDot(false);
        return scrollWrap(outer);
    }

    // =======================================================================
    //  ENROLL ACTIONS
    // =======================================================================
    private void doEnrollVerifyUser() {
        // Only the user ID is trimmed, so leading or trailing spaces in the password are sent as
        // typed.
        String uid = enUserIdField.getText().trim();
        String pwd = new String(enPasswordField.getPassword());
        // Validation stops at the first empty field, so the user ID message wins when both fields
        // are blank.
        if (uid.isEmpty()) { enStatus(false, "Please enter your User ID."); return; }
        if (pwd.isEmpty()) { enStatus(false, "Please enter your Password."); return; }

        // Disabling the button blocks a second click while the request is in flight. The finally
        // block in done() turns it back on in every outcome.
        enVerifyUserBtn.setEnabled(false);
        enVerifyUserBtn.setText("Verifying…");
        enStatus(true, "Verifying credentials…");
        // Hiding steps 2 and 3 and clearing the pending certificate and user ID before the call
        // means a certificate read under an earlier identity can never be submitted after a later
        // failed check.
        enStep2Panel.setVisible(false);
        enPreviewPanel.setVisible(false);
        enPendingCert = null;
        enVerifiedUserId = null;

        // uid and pwd are effectively final locals captured here, so the worker sends exactly the
        // values read above, whatever the user types afterwards.
        new SwingWorker<ApiService.ApiResult, Void>() {
            @Override protected ApiService.ApiResult doInBackground() throws Exception {
                return api.verifyUser(uid, pwd);
            }
            // done() runs on the event thread, so it can touch widgets directly.
            @Override protected void done() {
                // ── Clear the password field once the API call has finished ──
                Arrays.fill(enPasswordField.getPassword(), '\0');
                enPasswordField.setText("");
                try {
                    // get() returns the ApiResult or throws the exception raised in doInBackground
                    // wrapped in an ExecutionException. unwrap turns that into a readable message.
                    ApiService.ApiResult r = get();
                    if (r.success) {
                        // The ID is stored only on success, and it is the trimmed value that was
                        // actually sent.
                        enVerifiedUserId = uid;
                        enStatus(true, "Identity verified. Now insert your USB token and read the certificate.");
                        enStep2Panel.setVisible(true);
                        // Starts a fresh presence check so the step 2 dot is up to date the moment
                        // the panel appears.
                        refreshTokenDot(true);
                    } else {
                        enStatus(false, "Verification failed: " + r.displayMessage()
                            + " (HTTP " + r.statusCode + ")");
                    }
                } catch (Exception ex) {
                    enStatus(false, unwrap(ex));
                } finally {
                    enVerifyUserBtn.setEnabled(true);
                    enVerifyUserBtn.setText("Verify Identity");
                }
            }
        }.execute();
    }

    private void doEnrollReadToken() {
        // The presence check runs synchronously on the event thread before any background work
        // starts. With no token, the user is told and the dot is refreshed instead.
        if (!tokenService.isTokenPresent()) {
            enStatus(false, "No USB token detected. Please insert your DSC token and click Refresh.");
            refreshTokenDot(true);
            return;
        }
        enReadTokenBtn.setEnabled(false);
        enReadTokenBtn.setText("Reading…");
        // Hides the old preview, disables Submit and drops any previous certificate, so a failed
        // read leaves nothing that can be submitted.
        enPreviewPanel.setVisible(false);
        enEnrollBtn.setEnabled(false);
        enPendingCert = null;
        enStatus(true, "Windows will prompt for your token PIN…");

        new SwingWorker<CertificateParseResult, Void>() {
            @Override protected CertificateParseResult doInBackground() throws Exception {
                return tokenService.readCertificateFromToken();
            }
            @Override protected void done() {
                try {
                    // On success the parsed certificate becomes the pending one. The preview is
                    // filled, and Submit is enabled only after that.
                    enPendingCert = get();
                    enPreviewArea.setText(formatPreview(enPendingCert));
                    // Caret at 0 scrolls the preview back to its first line after replacing the
                    // text.
                    enPreviewArea.setCaretPosition(0);
                    enPreviewPanel.setVisible(true);
                    enEnrollBtn.setEnabled(true);
                    enStatus(true, "Certificate read. Review details above and click Submit.");
                } catch (Exception ex) {
                    enStatus(false, unwrap(ex));
                } finally {
                    enReadTokenBtn.setEnabled(true);
                    enReadTokenBtn.setText("🔑  Read Certificate from Token");
                }
            }
        }.execute();
    }

    private void doEnroll() {
        // Guards against submitting without both a verified identity and a freshly read
        // certificate, for example after a failed re-read cleared enPendingCert.
        if (enVerifiedUserId == null || enPendingCert == null) {
            enStatus(false, "Please complete Steps 1 and 2 first.");
            return;
        }
        // The confirmation is HTML so labels and values can be bolded. A missing validity date
        // shows a dash.
        String confirm = "<html><b>Confirm DSC Enrollment</b><br><br>"
            + "User ID: <b>" + enVerifiedUserId + "</b><br>"
            + "Name:    <b>" + orDash(enPendingCert.getCommonName()) + "</b><br>"
            + "Serial:  <b>" + orDash(enPendingCert.getSerialNumber()) + "</b><br>"
            + "Valid To: <b>" + (enPendingCert.getValidTo() != null
                ? DATE_FMT.format(enPendingCert.getValidTo()) : "—") + "</b><br><br>"
            + "Submit enrollment request?</html>";
        // Any answer other than Yes, including closing the dialog, cancels without changing state.
        if (JOptionPane.showConfirmDialog(this, confirm,
                "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
            return;

        enEnrollBtn.setEnabled(false);
        enEnrollBtn.setText("Submitting…");
        // Snapshots the identity and certificate the user just confirmed, so the worker submits
        // those exact values even if the fields change during the call.
        final String uid = enVerifiedUserId;
        final CertificateParseResult cert = enPendingCert;

        new SwingWorker<ApiService.ApiResult, Void>() {
            @Override protected ApiService.ApiResult doInBackground() throws Exception {
                return api.enrollDsc(uid, cert);
            }
            @Override protected void done() {
                try {
                    ApiService.ApiResult r = get();
                    // On success all enroll state is reset and the user ID field is cleared, so
                    // the next enrollment starts again from step 1.
                    if (r.success) {
                        enStatus(true, "Enrollment request submitted for " + uid + ".");
                        enPendingCert = null; enVerifiedUserId = null;
                        enUserIdField.setText("");
                        enStep2Panel.setVisible(false);
                        enPreviewPanel.setVisible(false);
                        enEnrollBtn.setEnabled(false);
                        JOptionPane.showMessageDialog(DscApplication.this,
                            "<html><b>Enrollment Submitted</b><br><br>"
                            + "Your DSC enrollment request has been submitted for approval.</html>",
                            "Submitted", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        enStatus(false, "Enrollment failed: " + r.displayMessage()
                            + " (HTTP " + r.statusCode + ")");
                        // After a server rejection the button is enabled again, so the user can
                        // retry without re-reading the token.
                        enEnrollBtn.setEnabled(true);
                    }
                } catch (Exception ex) {
                    enStatus(false, unwrap(ex));
                    enEnrollBtn.setEnabled(true);
                } finally {
                    // The label is restored in every outcome, while the enabled state is set by
                    // each branch above.
                    enEnrollBtn.setText("✔  Submit Enrollment Request");
                }
            }
        }.execute();
    }

    // =======================================================================
    //  VERIFY ACTIONS
    // =======================================================================
    private void doVerifyStep1() {
        // Same step 1 flow as the enroll tab, writing to the verify tab's widgets and its own
        // veVerifiedUserId.
        String uid = veUserIdField.getText().trim();
        String pwd = new String(vePasswordField.getPassword());
        if (uid.isEmpty()) { veStatus(false, "Please enter your User ID."); return; }
        if (pwd.isEmpty()) { veStatus(false, "Please enter your Password."); return; }

        veVerifyUserBtn.setEnabled(false);
        veVerifyUserBtn.setText("Verifying…");
        veStatus(true, "Verifying credentials…");
        veStep2Panel.setVisible(false);
        // Also hides the previous result card, so an old verdict is not shown next to a new
        // identity.
        veResultCard.setVisible(false);
        veVerifiedUserId = null;

        new SwingWorker<ApiService.ApiResult, Void>() {
            @Override protected ApiService.ApiResult doInBackground() throws Exception {
                return api.verifyUser(uid, pwd);
            }
            @Override protected void done() {
                // ── Clear the password field once the API call has finished ──
                Arrays.fill(vePasswordField.getPassword(), '\0');
                vePasswordField.setText("");
                try {
                    ApiService.ApiResult r = get();
                    if (r.success) {
                        // Stored only on success. doVerifyStep2 refuses to run while this is null.
                        veVerifiedUserId = uid;
                        veStatus(true, "Identity verified. Now insert your USB token and click 'Read Token & Verify DSC'.");
                        veStep2Panel.setVisible(true);
                        refreshTokenDot(false);
                    } else {
                        veStatus(false, "Verification failed: " + r.displayMessage()
                            + " (HTTP " + r.statusCode + ")");
                    }
                } catch (Exception ex) {
                    veStatus(false, unwrap(ex));
                } finally {
                    veVerifyUserBtn.setEnabled(true);
                    veVerifyUserBtn.setText("Verify Identity");
                }
            }
        }.execute();
    }

    private void doVerifyStep2() {
        // Refuses to run until step 1 has stored a verified user ID.
        if (veVerifiedUserId == null) {
            veStatus(false, "Please verify your identity first (Step 1).");
            return;
        }
        // With no token, the outcome is shown on the result card itself rather than only in the
        // status line, and the dot is refreshed.
        if (!tokenService.isTokenPresent()) {
            showVerifyResult(false, "🔌", "No USB Token",
                "No USB DSC token detected.\n\nPlease insert your USB token and click Refresh.");
            refreshTokenDot(false);
            return;
        }

        veReadTokenBtn.setEnabled(false);
        veReadTokenBtn.setText("Reading token…");
        veResultCard.setVisible(false);
        veStatus(true, "Windows will prompt for your token PIN…");
        // Captures the verified ID so the request and the result text use the same value even if
        // step 1 is run again meanwhile.
        final String uid = veVerifiedUserId;

        new SwingWorker<ApiService.ApiResult, Void>() {
            // Set inside doInBackground when reading the token fails. This lets done() report it
            // as a token problem, separate from server errors, which reach done() through get().
            private String tokenError = null;
            @Override protected ApiService.ApiResult doInBackground() throws Exception {
                CertificateParseResult cert;
                // The certificate read and the verifyDsc call run one after the other in the same
                // background thread, so the PIN prompt and the network call both stay off the
                // event thread.
                try {
                    cert = tokenService.readCertificateFromToken();
                } catch (Exception ex) {
                    tokenError = unwrap(ex);
                    // Returning null skips the server call. done() checks tokenError first and so
                    // never treats this null as a server answer.
                    return null;
                }
                return api.verifyDsc(uid, cert);
            }
            @Override protected void done() {
                try {
                    // The early returns inside this try still run the finally block, so the button
                    // is always re-enabled and the dot refreshed.
                    if (tokenError != null) {
                        showVerifyResult(false, "❌", "Token Error", tokenError);
                        veStatus(false, tokenError);
                        return;
                    }
                    ApiService.ApiResult r = get();
                    // Covers a null result when no token error was recorded. It shows a generic
                    // card without changing the status line.
                    if (r == null) {
                        showVerifyResult(false, "❌", "Error", "Could not read token certificate.");
                        return;
                    }
                    if (r.success) {
                        // The "Verified At" time is the local clock when done() runs, not a time
                        // sent by the server.
                        showVerifyResult(true, "✅", "Identity Verified",
                            "User ID:     " + uid + "\n"
                            + "Verified At: " + DTIME_FMT.format(new Date()) + "\n\n"
                            + "Response:    " + r.displayMessage() + "\n\n"
                            + "Your DSC certificate has been successfully verified.");
                        veStatus(true, "Verification successful for " + uid);
                    } else {
                        showVerifyResult(false, "❌", "Verification Failed",
                            "User ID: " + uid + "\n\n"
                            + "Reason:  " + r.displayMessage() + "\n"
                            + "(HTTP " + r.statusCode + ")");
                        veStatus(false, "Verification failed — " + r.displayMessage());
                    }
                } catch (Exception ex) {
                    // Failures thrown by verifyDsc arrive here through get(), wrapped in an
                    // ExecutionException, and are reduced to their root message.
                    showVerifyResult(false, "❌", "Unexpected Error", unwrap(ex));
                } finally {
                    veReadTokenBtn.setEnabled(true);
                    veReadTokenBtn.setText("🔑  Read Token & Verify DSC");
                    // Re-checks the token after every attempt, because the user may have removed
                    // it during the PIN prompt.
                    refreshTokenDot(false);
                }
            }
        }.execute();
    }

    // =======================================================================
    //  VERIFY RESULT CARD
    // =======================================================================
    private void showVerifyResult(boolean success, String icon, String title, String details) {
        // Success picks the green title and tint, failure the red ones. Card and details area
        // share one background so they read as a single block.
        veIconLabel.setText(icon);
        veTitleLabel.setText(title);
        veTitleLabel.setForeground(success ? C_SUCCESS : C_DANGER);
        veDetailsArea.setText(details);
        // Scrolls the details back to the top after the text is replaced.
        veDetailsArea.setCaretPosition(0);
        Color bg = success ? C_GRN_BG : C_RED_BG;
        veDetailsArea.setBackground(bg);
        veResultCard.setBackground(bg);
        veResultCard.setVisible(true);
        // revalidate makes the layout account for the card turning visible or its text changing
        // size.
        veResultCard.revalidate();
    }

    // =======================================================================
    //  TOKEN HELPERS
    // =======================================================================
    private void refreshTokenDot(boolean enrollTab) {
        // The flag selects which tab's dot and text are updated. true means the enroll tab.
        JLabel dot  = enrollTab ? enTokenDot : veTokenDot;
        JLabel text = enrollTab ? enTokenText : veTokenText;
        // The grey "checking" state is shown immediately on the event thread, then replaced once
        // the background check returns.
        dot.setForeground(C_MUTED);
        text.setText("Checking USB token…");
        new SwingWorker<Boolean, Void>() {
            // isTokenPresent runs off the event thread here, so a slow device query does not
            // freeze the window.
            @Override protected Boolean doInBackground() { return tokenService.isTokenPresent(); }
            @Override protected void done() {
                try {
                    // If overlapping checks are running, whichever worker finishes last sets the
                    // final colour. An exception leaves the grey "checking" state in place.
                    boolean p = get();
                    dot.setForeground(p ? C_SUCCESS : C_DANGER);
                    text.setText(p ? "USB token detected — ready." : "No USB token — please insert your DSC token.");
                } catch (Exception ignored) {}
            }
        }.execute();
    }

    private void enStatus(boolean ok, String msg) {
        // Success messages get three leading spaces and failures a cross plus two spaces, so the
        // message text starts at roughly the same place either way.
        enStatusLabel.setText(ok ? "   " + msg : "✘  " + msg);
        enStatusLabel.setForeground(ok ? C_SUCCESS : C_DANGER);
    }

    private void veStatus(boolean ok, String msg) {
        veStatusLabel.setText(ok ? "   " + msg : "✘  " + msg);
        veStatusLabel.setForeground(ok ? C_SUCCESS : C_DANGER);
    }

    /**
     * Builds a fixed-width, colon-aligned text block for the monospaced preview. Missing strings
     * and dates become a dash through orDash or the inline null checks.
     */
    private String formatPreview(CertificateParseResult c) {
        return "Name (CN)       : " + orDash(c.getCommonName())        + "\n"
             + "Organisation    : " + orDash(c.getOrganizationName())   + "\n"
             + "Email           : " + orDash(c.getEmail())              + "\n"
             + "Serial Number   : " + orDash(c.getSerialNumber())       + "\n"
             + "Issuer          : " + orDash(c.getIssuerName())         + "\n"
             + "Valid From      : " + (c.getValidFrom() != null ? DTIME_FMT.format(c.getValidFrom()) : "—") + "\n"
             + "Valid To        : " + (c.getValidTo()   != null ? DTIME_FMT.format(c.getValidTo())   : "—") + "\n"
             + "Algorithm       : " + orDash(c.getPublicKeyAlgorithm()) + "  " + c.getKeySize() + "-bit\n"
             + "Key Usage       : " + orDash(c.getKeyUsage())          + "\n"
             + "Thumbprint      : " + orDash(c.getThumbprint())         + "\n"
             + "Token Model     : " + orDash(c.getTokenModel())         + "\n"
             + "Status          : " + (c.isCurrentlyValid() ? "✔  VALID" : "✘  EXPIRED");
    }

    /**
     * Maps null and empty strings to a dash, for example null becomes "—", "" becomes "—" and
     * "ABC" stays "ABC".
     */
    private String orDash(String s) { return (s != null && !s.isEmpty()) ? s : "—"; }

    private String unwrap(Exception ex) {
        // Walks the cause chain to the deepest exception. For example, an ExecutionException
        // caused by an IOException with message "Connection refused" yields "Connection refused".
        Throwable t = ex; while (t.getCause() != null) t = t.getCause();
        String msg = t.getMessage();
        // If the root message is null or empty, the simple class name of the outer exception
        // passed in is used instead, for example "ExecutionException".
        return (msg != null && !msg.isEmpty()) ? msg : ex.getClass().getSimpleName();
    }

    // =======================================================================
    //  COMPONENT FACTORIES
    // =======================================================================
    private JButton btn(String text, Color bg) {
        // The button paints its own rounded background. The colour is chosen with rollover checked
        // first, then pressed, otherwise the base colour.
        JButton b = new JButton(text) {
            @Override protected void paintComponent(Graphics g) {
                // Drawing on a copy keeps the antialiasing hint from leaking into the Graphics
                // that super.paintComponent receives. The copy is disposed after use.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getModel().isRollover() ? bg.brighter()
                          : getModel().isPressed()  ? bg.darker() : bg);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                g2.dispose();
                // With content filling and opacity turned off below, the superclass paints only
                // the text on top of the rounded shape.
                super.paintComponent(g);
            }
        };
        b.setFont(new Font("Segoe UI", Font.BOLD, 12));
        b.setForeground(Color.WHITE);
        // Non-opaque with no content fill so the standard look and feel does not paint a square
        // background over the custom rounded one.
        b.setBackground(bg); b.setOpaque(false); b.setContentAreaFilled(false);
        b.setBorderPainted(false); b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setBorder(new EmptyBorder(9, 20, 9, 20));
        return b;
    }

    private JButton tinyBtn(String text) {
        JButton b = new JButton(text);
        b.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    private JPanel scrollable() {
        JPanel p = new JPanel();
        // Vertical BoxLayout panel that each tab builds into before scrollWrap puts it inside a
        // scroll pane.
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(C_BG);
        p.setBorder(new EmptyBorder(16, 18, 16, 18));
        return p;
    }

    private JPanel scrollWrap(JPanel inner) {
        // Vertical scrolling appears only when needed. Horizontal scrolling is turned off, so
        // content wider than the viewport cannot be scrolled sideways.
        JScrollPane sp = new JScrollPane(inner,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(null);
        // The viewport gets the page colour too, so space below short content matches the panel.
        sp.getViewport().setBackground(C_BG);
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setBackground(C_BG);
        wrap.add(sp, BorderLayout.CENTER);
        return wrap;
    }

    private JPanel card() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(C_CARD);
        // A one-pixel rounded line border around inner padding gives each card its outline.
        p.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(C_BORDER, 1, true),
            new EmptyBorder(12, 16, 14, 16)));
        // An unbounded maximum size lets BoxLayout stretch the card to the full width.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // In a vertical BoxLayout every child uses LEFT_ALIGNMENT so their left edges line up.
        p.setAlignmentX(LEFT_ALIGNMENT);
        return p;
    }

    private JPanel transparentBox() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        // Non-opaque so the page background shows through around the cards it groups.
        p.setOpaque(false);
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return p;
    }

    private JPanel sectionHeader(String title, String subtitle) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.setAlignmentX(LEFT_ALIGNMENT);
        JLabel t = new JLabel(title);
        t.setFont(F_TITLE);
        t.setForeground(C_HEADER);
        // Wrapping the subtitle in HTML makes it italic and lets a long subtitle wrap instead of
        // staying on one line.
        JLabel s = new JLabel("<html><i>" + subtitle + "</i></html>");
        s.setFont(F_SMALL);
        s.setForeground(C_MUTED);
        p.add(t);
        p.add(vgap(2));
        p.add(s);
        return p;
    }

    private JLabel boldLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(F_TITLE);
        return l;
    }

    private JPanel fieldRow(String labelText, JComponent field) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 2));
        row.setOpaque(false);
        JLabel lbl = new JLabel(labelText);
        lbl.setFont(F_LABEL);
        // A fixed 80-pixel label width makes the User ID and Password fields start at the same x
        // position.
        lbl.setPreferredSize(new Dimension(80, 24));
        row.add(lbl);
        row.add(field);
        return row;
    }

    private JPanel flowLeft(JComponent comp) {
        // Zero gaps so the single component sits flush left against the card's padding.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p.setOpaque(false);
        p.add(comp);
        return p;
    }

    private JTextField styledField(int cols) {
        JTextField f = new JTextField(cols);
        f.setFont(F_BODY);
        f.setBackground(C_INPUT_BG);
        return f;
    }

    private JPasswordField passField(int cols) {
        JPasswordField f = new JPasswordField(cols);
        f.setFont(F_BODY);
        f.setBackground(C_INPUT_BG);
        return f;
    }

    private JLabel statusDot() {
        JLabel l = new JLabel("●");
        l.setFont(new Font("Segoe UI", Font.BOLD, 18));
        l.setForeground(C_MUTED);
        return l;
    }

    private JLabel mutedLbl(String text) {
        JLabel l = new JLabel(text);
        l.setFont(F_SMALL);
        l.setForeground(C_MUTED);
        return l;
    }

    private Component vgap(int px) {
        // A zero-width rigid area that adds only fixed vertical spacing inside a BoxLayout.
        return Box.createRigidArea(new Dimension(0, px));
    }

    private Image makeIcon() {
        // Draws a 32 by 32 rounded square in the header colour with a white letter for the window
        // icon.
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(C_HEADER); g.fillRoundRect(0, 0, 32, 32, 8, 8);
        g.setColor(Color.WHITE); g.setFont(new Font("Segoe UI", Font.BOLD, 18));
        g.drawString("D", 9, 23);
        g.dispose();
        return img;
    }

    // =======================================================================
    public static void main(String[] args) {
        // If the cross-platform look and feel cannot be set, the exception is ignored and Swing
        // keeps its default.
        try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); }
        catch (Exception ignored) {}
        // These properties ask Swing to antialias text. They are set before any window is created.
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");
        // Only log warnings and above
        Logger.getLogger("").setLevel(Level.WARNING);
        // Building and showing the frame through invokeLater keeps all Swing construction on the
        // event thread.
        SwingUtilities.invokeLater(() -> new DscApplication().setVisible(true));
    }
}
