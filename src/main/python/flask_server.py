"""Yerel HTTP sunucusu (127.0.0.1): /<islem> cihaz_db ya da cihaz_pdf islemini, koprulerdeki gibi
istegin govdesiyle (bossa argumansiz) cagirir, orn. GET /musteri_listele, POST /musteri_kaydet."""
import threading

from flask import Flask, Response, abort, request
from werkzeug.serving import make_server

import cihaz_db
import cihaz_pdf

ISLEMLER = {f.__name__: f for f in (
    cihaz_db.tablolari_olustur, cihaz_db.fatura_kaydet, cihaz_db.fatura_listele, cihaz_db.fatura_detay,
    cihaz_db.fatura_sil, cihaz_db.musteri_kaydet, cihaz_db.musteri_listele, cihaz_db.musteri_detay,
    cihaz_db.urun_kaydet, cihaz_db.urun_listele, cihaz_pdf.fatura_pdf)}

app = Flask(__name__)
_adres = None


@app.route("/<islem>", methods=["GET", "POST"])
def cagir(islem):
    if islem not in ISLEMLER:
        abort(404)
    arguman = request.get_data(as_text=True)
    return Response(ISLEMLER[islem](*([arguman] if arguman else [])), mimetype="application/json")


def baslat(db_yolu):
    """Veritabanini db_yolu'na baglar; sunucuyu surec basina bir kez baslatir ve adresini dondurur."""
    global _adres
    cihaz_db.DB_YOLU = db_yolu
    cihaz_db.tablolari_olustur()
    if _adres is None:
        sunucu = make_server("127.0.0.1", 5000, app, threaded=True)
        threading.Thread(target=sunucu.serve_forever, daemon=True).start()
        _adres = "http://127.0.0.1:%d" % sunucu.server_port
    return _adres
