// Called on system back on the chat page. On the bare app path there is nothing left to go back
// to, so it answers "root"; elsewhere it steps back once in the page and answers "back".
() => {
  if (location.pathname === "/tandem-open/" && !location.search && !location.hash) return "root";
  if (history.length > 1) history.back();
  else location.replace("/tandem-open/");
  return "back";
}
