return document.readyState === 'complete';
