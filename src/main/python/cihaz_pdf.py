"""Bir faturayi cihaz_db'deki kaydindan dosyalar dizinine PDF olarak yazar (reportlab)."""
import json
import os

from reportlab.lib.pagesizes import A4
from reportlab.pdfbase import pdfmetrics
from reportlab.pdfbase.ttfonts import TTFont
from reportlab.pdfgen import canvas

import cihaz_db

# Standart PDF yazi tiplerinde ğ, ı, İ, ş yok; uygulamayla gelen DejaVu Sans hepsini gosterir.
pdfmetrics.registerFont(TTFont("DejaVuSans", os.path.join(os.path.dirname(__file__), "DejaVuSans.ttf")))


def fatura_pdf(veri_json):
    fatura_id = int(json.loads(veri_json).get("fatura_id") or 0)
    with cihaz_db._baglan() as db:
        f = cihaz_db._fatura(db, fatura_id)
    if f is None:
        return cihaz_db._hata("Fatura bulunamadı")
    m = f["musteri"] or {}
    satirlar = ["Fatura No: %d   Tarih: %s   Durum: %s" % (fatura_id, f["tarih"], f["durum"]),
                "Müşteri: %s" % m.get("ad", ""), "Vergi No: %s" % (m.get("vergi_no") or ""),
                "Adres: %s" % (m.get("adres") or ""), ""]
    satirlar += ["%s   %g x %.2f   KDV %%%g" % (s["urun_ad"] or "", s["miktar"], s["birim_fiyat"], s["kdv_orani"])
                 for s in f["satirlar"]]
    satirlar += ["", "Ara Toplam: %.2f" % f["ara_toplam"], "KDV: %.2f" % f["kdv_toplam"],
                 "Genel Toplam: %.2f" % f["genel_toplam"]]
    dosya = os.path.join(os.path.dirname(cihaz_db.DB_YOLU), "fatura_%d.pdf" % fatura_id)
    c = canvas.Canvas(dosya, pagesize=A4)
    for i, satir in enumerate(satirlar):
        if i % 40 == 0:
            if i:
                c.showPage()
            c.setFont("DejaVuSans", 11)
        c.drawString(50, A4[1] - 60 - 18 * (i % 40), satir)
    c.save()
    return cihaz_db._json({"ok": True, "dosya": dosya})
