// The sign-in pages (/tandem-open/auth/…): the palette's ground and text, and translucent panels.
// The style is added once, also when the scripts are injected again.
if (location.pathname.startsWith("/tandem-open/auth/") && !document.getElementById("alga-entry-glass")) {
  const style = document.createElement("style");
  style.id = "alga-entry-glass";
  style.textContent = `
    html, body { background: ${ALGA_PALETTE.ground}; color: ${ALGA_PALETTE.text}; }
    form, section, dialog { background: ${ALGA_PALETTE.bar}cc; color: ${ALGA_PALETTE.text};
      backdrop-filter: blur(12px); border-radius: 16px; }
    a, button { color: ${ALGA_PALETTE.accent}; }
  `;
  (document.head || document.documentElement).appendChild(style);
  document.title = ALGA_WORDMARK;
}
