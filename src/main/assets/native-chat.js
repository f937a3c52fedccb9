// Called on the chat page with the key that MainActivity hands to NativeChat.bind: takes the port
// that comes in the window message carrying that key, then gives the page window.algaNative.send
// for commands and re-dispatches each event from the app as a window CustomEvent "alga-native".
(key) => {
  const receive = (message) => {
    if (message.data !== key || !message.ports || message.ports.length === 0) return;
    window.removeEventListener("message", receive);
    const port = message.ports[0];
    port.onmessage = (event) => {
      let detail;
      try {
        detail = JSON.parse(event.data);
      } catch (error) {
        return;
      }
      window.dispatchEvent(new CustomEvent("alga-native", { detail }));
    };
    window.algaNative = {
      send: (action, id) => port.postMessage(JSON.stringify({ action, id })),
    };
  };
  window.addEventListener("message", receive);
}
