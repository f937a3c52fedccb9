// The app's name; the glass scripts show it as the document title.
const ALGA_WORDMARK = "АЛҒА";
