package com.belnenex.jindouyunjiasuqi

import app.tauri.TauriActivity

class MainActivity : TauriActivity()
