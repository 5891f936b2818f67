// Injecté au début des documents de l'application : fait parvenir à la coquille Android, par
// ElokoNative, les appels du navigateur qu'une WebView Android ignore.
(function () {
    // La coquille ignore les messages des sous-cadres : le script n'agit que dans le cadre principal.
    if (window.top !== window || !window.ElokoNative) {
        return;
    }
    function post(message) {
        ElokoNative.postMessage(JSON.stringify(message));
    }

    // Impressions en cours, par id : la coquille appelle __evoPrintDone(id) à la fin du travail.
    var printing = {};
    var lastId = 0;

    function print(win, message) {
        var id = String(++lastId);
        printing[id] = win;
        message.id = id;
        // Format lu dans la règle CSS @page { size: L mm H mm } du document, s'il en a une.
        var css = Array.prototype.map.call(win.document.styleSheets, function (sheet) {
            try {
                return Array.prototype.map.call(sheet.cssRules, function (rule) { return rule.cssText; }).join('\n');
            } catch (e) {
                return '';
            }
        }).join('\n');
        var size = /@page[^{]*\{[^}]*size:\s*([\d.]+)mm\s+([\d.]+)mm/.exec(css);
        if (size) {
            message.size = {width: parseFloat(size[1]), height: parseFloat(size[2])};
        }
        post(message);
    }

    window.__evoPrintDone = function (id) {
        var win = printing[id];
        delete printing[id];
        if (win) {
            win.dispatchEvent(new win.Event('afterprint'));
        }
    };

    window.print = function () {
        print(window, {type: 'print-page'});
    };

    // Un cadre de même origine imprime le document qu'il contient, envoyé en entier.
    var contentWindow = Object.getOwnPropertyDescriptor(HTMLIFrameElement.prototype, 'contentWindow');
    Object.defineProperty(HTMLIFrameElement.prototype, 'contentWindow', {
        configurable: true,
        get: function () {
            var win = contentWindow.get.call(this);
            try {
                win.print = function () {
                    var doc = win.document;
                    print(win, {type: 'print-html', base: doc.baseURI,
                        html: (doc.doctype ? '<!DOCTYPE ' + doc.doctype.name + '>' : '') + doc.documentElement.outerHTML});
                };
            } catch (e) {
                // Cadre d'une autre origine, ou sans fenêtre : il garde son impression.
            }
            return win;
        }
    });

    // Lien de téléchargement vers un blob: ou un data: : le fichier part à la coquille.
    function download(link) {
        if (!link.hasAttribute('download') || !/^(blob|data):/.test(link.href)) {
            return false;
        }
        var name = link.getAttribute('download') || 'fichier';
        fetch(link.href).then(function (response) {
            return response.blob();
        }).then(function (blob) {
            var reader = new FileReader();
            reader.onload = function () {
                post({type: 'file', name: name, mime: blob.type, data: reader.result.split(',')[1]});
            };
            reader.readAsDataURL(blob);
        });
        return true;
    }
    window.addEventListener('click', function (event) {
        var link = event.target.closest && event.target.closest('a[download]');
        if (link && download(link)) {
            event.preventDefault();
        }
    }, true);
    // Un lien détaché, cliqué par click(), n'envoie pas son clic jusqu'à la fenêtre.
    var click = HTMLAnchorElement.prototype.click;
    HTMLAnchorElement.prototype.click = function () {
        if (this.isConnected || !download(this)) {
            click.call(this);
        }
    };

    // Verrou d'écran : la coquille garde l'écran allumé jusqu'à release().
    Object.defineProperty(navigator, 'wakeLock', {
        configurable: true,
        value: {
            request: function () {
                post({type: 'keep-awake', on: true});
                var sentinel = new EventTarget();
                sentinel.type = 'screen';
                sentinel.released = false;
                sentinel.release = function () {
                    if (!sentinel.released) {
                        sentinel.released = true;
                        post({type: 'keep-awake', on: false});
                        sentinel.dispatchEvent(new Event('release'));
                    }
                    return Promise.resolve();
                };
                return Promise.resolve(sentinel);
            }
        }
    });
})();
