@echo off
rem Readies the Python tree: a virtual environment in venv with the packages of requirements.txt.
rem The analyzer runs this from the tree's folder; the scripts need the standard library only.
cd /d "%~dp0"
if not exist venv python -m venv venv
call venv\Scripts\activate.bat
findstr /r "^[^#]" requirements.txt >nul && python -m pip install -r requirements.txt
