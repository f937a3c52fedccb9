// The app's other pages: the same ground and text as the sign-in pages, with translucent bars and
// panels. The style is added once, also when the scripts are injected again.
if (!location.pathname.startsWith("/tandem-open/auth/") && !document.getElementById("alga-app-glass")) {
  const style = document.createElement("style");
  style.id = "alga-app-glass";
  style.textContent = `
    html, body { background: ${ALGA_PALETTE.ground}; color: ${ALGA_PALETTE.text}; }
    header, nav, aside, footer, dialog { background: ${ALGA_PALETTE.bar}cc; color: ${ALGA_PALETTE.text};
      backdrop-filter: blur(12px); }
    a { color: ${ALGA_PALETTE.accent}; }
  `;
  (document.head || document.documentElement).appendChild(style);
  document.title = ALGA_WORDMARK;
}
