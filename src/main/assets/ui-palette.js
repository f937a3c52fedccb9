// The app's colours, as MainActivity paints them: the loading ground, the help bar, its text and
// its accent.
const ALGA_PALETTE = {
  ground: "#0a2117",
  bar: "#14392d",
  text: "#fff0c3",
  accent: "#ffde83",
};
